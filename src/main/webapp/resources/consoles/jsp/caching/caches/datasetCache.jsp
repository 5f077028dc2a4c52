<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"%>
<%@ page import="java.util.List, java.util.Map, org.apache.commons.lang3.StringEscapeUtils"%>
<%--
  The dataset cache (CacheManager?cache=dataset): request datasetMapList, one map per dataset
  ("Name", "Dataset Item Count"), and lastUpdated ("Never" or "<n>s ago"). The dataset cache has
  no removal of one item; the flush button posts flushCache.
--%>
<%
    String ctx = request.getContextPath();
    List<Map<String, String>> rows = (List<Map<String, String>>) request.getAttribute("datasetMapList");
    String[] columns = {"Name", "Dataset Item Count"};
%>
<html>
<head><title>Dataset Cache</title></head>
<body>
<h1>Dataset Cache</h1>
<p><a href="<%= ctx %>/CacheManager">Cache Manager</a></p>
<p>Last updated: <%= StringEscapeUtils.escapeHtml4((String) request.getAttribute("lastUpdated")) %></p>
<table border="1">
<tr><% for (String column : columns) { %><th><%= column %></th><% } %></tr>
<% for (Map<String, String> row : rows) { %>
<tr><% for (String column : columns) { %><td><%= StringEscapeUtils.escapeHtml4(row.get(column)) %></td><% } %></tr>
<% } %>
</table>
<p><%= rows.size() %> item(s).</p>
<form method="post" action="<%= ctx %>/CacheManager">
  <input type="hidden" name="action" value="flushCache"/>
  <input type="hidden" name="cache" value="dataset"/>
  <input type="submit" value="Flush the dataset cache"/>
</form>
</body>
</html>
