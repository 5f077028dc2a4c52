<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"%>
<%--
  Import tab: a template export zip posted to ImportTemplateServlet (multipart: UploadFileName,
  ResetCreateDate, overwriteConfirm), which answers with manager_partials/templateImportMsg.jsp.
  The messages are those AdminConsole hands over when the console comes back on this tab.
--%>
<%
    String ctx = request.getContextPath();
    String success = (String) request.getAttribute("importSuccessMessage");
    String error = (String) request.getAttribute("importErrorMessage");
%>
<h2>Import a Template</h2>
<% if (success != null && success.length() > 0) { %>
<p id="importSuccessMessage" style="color:green"><%= success %></p>
<% } %>
<% if (error != null && error.length() > 0) { %>
<p id="importErrorMessage" style="color:red"><%= error %></p>
<% } %>
<form method="post" action="<%= ctx %>/ImportTemplateServlet" enctype="multipart/form-data">
  <p>Template zip file: <input type="file" name="UploadFileName"/></p>
  <p><input type="checkbox" name="ResetCreateDate" value="true"/> reset the create date</p>
  <p><input type="checkbox" name="overwriteConfirm" value="true"/> overwrite the template if it exists</p>
  <input type="submit" value="Import"/>
</form>
