<%--
  The result of a template import (ImportTemplateServlet forwards here): the UserContext's success
  message (the import summary) or error message (an error, or the difference report when the
  template already exists), both HTML as the servlet builds them. After a difference report the
  session holds importFile (the zip's name): the page then asks for that zip again, to be posted
  with overwriteConfirm. The messages are shown once.
--%><%@ page contentType="text/html; charset=UTF-8" import="com.kd.kineticSurvey.beans.UserContext, org.apache.commons.lang3.StringEscapeUtils" %><%
    UserContext userContext = (UserContext) session.getAttribute("UserContext");
    String successMessage = userContext == null ? null : userContext.getSuccessMessage();
    String errorMessage = userContext == null ? null : userContext.getErrorMessage();
    String importFile = (String) session.getAttribute("importFile");
    session.removeAttribute("importFile");
    if (userContext != null) {
        userContext.setSuccessMessage("");
        userContext.setErrorMessage("");
    }
    String ctx = request.getContextPath();
%><html>
<head>
<title>Template import</title>
<style type="text/css">
  .warn { color: #b00; font-weight: bold; }
  .needspace { margin-left: 1em; }
  .msgHd, .msgInfo, .msgDetails, .uniqueIdMsg { margin: 1em 0; }
  .uniqueIdMsgHeader { font-weight: bold; }
  th.form { background: #eee; }
  th.create, col.create { background: #e6f4e6; }
  th.delete, col.delete { background: #f8e0e0; }
  th.update, col.update { background: #fdf5d8; }
  .success { color: #060; }
</style>
</head>
<body>
<h2>Template import</h2>
<% if (successMessage != null && successMessage.length() > 0) { %>
<div id="importSuccessMessage" class="success"><%= successMessage %></div>
<% } %>
<% if (errorMessage != null && errorMessage.length() > 0) { %>
<div id="importErrorMessage"><%= errorMessage %></div>
<% } %>
<% if (importFile != null) { %>
<form method="post" action="<%= ctx %>/ImportTemplateServlet" enctype="multipart/form-data">
  <input type="hidden" name="overwriteConfirm" value="true"/>
  <p>To overwrite the template, choose <b><%= StringEscapeUtils.escapeHtml4(importFile) %></b> again:
    <input type="file" name="UploadFileName"/></p>
  <p><label><input type="checkbox" name="ResetCreateDate" value="true"/> Reset create date</label></p>
  <p><input type="submit" value="Overwrite"/></p>
</form>
<% } %>
<p><a href="<%= ctx %>/AdminConsole">Back to the admin console</a></p>
</body>
</html>
