<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"%>
<%--
  Export tab: application, category and template chosen from the option lists that AdminConsole
  and ExportTemplateServlet keep in the session (applicationOptions, categoryOptions,
  templateOptions); "Show" posts the choice to ExportTemplateServlet to fill the next list,
  "Export" posts ACTION=exportTemplate with the include boxes. The servlet comes back through
  AdminConsole with its message (a download link on success).
--%>
<%
    String ctx = request.getContextPath();
    String success = (String) request.getAttribute("exportSuccessMessage");
    String error = (String) request.getAttribute("exportErrorMessage");
    String applicationOptions = (String) session.getAttribute("applicationOptions");
    String categoryOptions = (String) session.getAttribute("categoryOptions");
    String templateOptions = (String) session.getAttribute("templateOptions");
%>
<h2>Export a Template</h2>
<% if (success != null && success.length() > 0) { %>
<p id="exportSuccessMessage" style="color:green"><%= success %></p>
<% } %>
<% if (error != null && error.length() > 0) { %>
<p id="exportErrorMessage" style="color:red"><%= error %></p>
<% } %>
<form method="post" action="<%= ctx %>/ExportTemplateServlet">
  <p>Application: <select name="application"><option value=""></option><%= applicationOptions == null ? "" : applicationOptions %></select></p>
  <p>Category: <select name="categoryInstanceId"><option value=""></option><%= categoryOptions == null ? "" : categoryOptions %></select></p>
  <p>Template: <select name="templateInstanceId"><option value=""></option><%= templateOptions == null ? "" : templateOptions %></select></p>
  <input type="submit" value="Show"/>
  <p><input type="checkbox" name="inclCategory" value="true"/> include the category
     <input type="checkbox" name="inclDataSet" value="true"/> include the data sets
     <input type="checkbox" name="inclMsgTemplates" value="true"/> include the message templates</p>
  <button type="submit" name="ACTION" value="exportTemplate">Export</button>
</form>
