<%--
  The result of a template clone (CloneServlet redirects here with srv, and newGuid when it was
  posted): the session's cloneSuccessMessage or cloneErrorMessage, each shown once, and a form to
  clone the template srv (again) under a new name, category and web URL.
--%><%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang3.StringEscapeUtils" %><%
    String successMessage = (String) session.getAttribute("cloneSuccessMessage");
    String errorMessage = (String) session.getAttribute("cloneErrorMessage");
    session.removeAttribute("cloneSuccessMessage");
    session.removeAttribute("cloneErrorMessage");
    String srv = request.getParameter("srv");
    String newGuid = request.getParameter("newGuid");
    String ctx = request.getContextPath();
%><html>
<head>
<title>Clone template</title>
</head>
<body>
<h2>Clone template</h2>
<% if (successMessage != null) { %>
<div id="cloneSuccessMessage"><%= StringEscapeUtils.escapeHtml4(successMessage) %></div>
<% } %>
<% if (errorMessage != null) { %>
<div id="cloneErrorMessage"><%= StringEscapeUtils.escapeHtml4(errorMessage) %></div>
<% } %>
<form method="post" action="<%= ctx %>/CloneServlet">
  <input type="hidden" name="srv" value="<%= StringEscapeUtils.escapeHtml4(srv == null ? "" : srv) %>"/>
  <input type="hidden" name="newGuid" value="<%= StringEscapeUtils.escapeHtml4(newGuid == null ? "" : newGuid) %>"/>
  <p>New name: <input type="text" name="newName"/></p>
  <p>Category id: <input type="text" name="newCatId"/> Category name: <input type="text" name="newCatName"/></p>
  <p>Web URL: <input type="text" name="newWebUrl"/></p>
  <p><input type="submit" value="Clone"/></p>
</form>
</body>
</html>
