<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"%>
<%@ page import="java.util.List, java.util.Map, org.apache.commons.lang3.StringEscapeUtils"%>
<%--
  The catalog cache (CacheManager?cache=catalog): request catalogMapList, one map per catalog
  ("Catalog Name", "Catalog Id", "Modified At"). Each row posts removeCacheItem with its
  catalogId; the flush button posts flushCache.
--%>
<%
    String ctx = request.getContextPath();
    List<Map<String, String>> rows = (List<Map<String, String>>) request.getAttribute("catalogMapList");
    String[] columns = {"Catalog Name", "Catalog Id", "Modified At"};
%>
<html>
<head><title>Catalog Cache</title></head>
<body>
<h1>Catalog Cache</h1>
<p><a href="<%= ctx %>/CacheManager">Cache Manager</a></p>
<table border="1">
<tr><% for (String column : columns) { %><th><%= column %></th><% } %><th></th></tr>
<% for (Map<String, String> row : rows) { %>
<tr><% for (String column : columns) { %><td><%= StringEscapeUtils.escapeHtml4(row.get(column)) %></td><% } %>
  <td><form method="post" action="<%= ctx %>/CacheManager">
    <input type="hidden" name="action" value="removeCacheItem"/>
    <input type="hidden" name="cache" value="catalog"/>
    <input type="hidden" name="catalogId" value="<%= StringEscapeUtils.escapeHtml4(row.get("Catalog Id")) %>"/>
    <input type="submit" value="Remove"/>
  </form></td></tr>
<% } %>
</table>
<p><%= rows.size() %> item(s).</p>
<form method="post" action="<%= ctx %>/CacheManager">
  <input type="hidden" name="action" value="flushCache"/>
  <input type="hidden" name="cache" value="catalog"/>
  <input type="submit" value="Flush the catalog cache"/>
</form>
</body>
</html>
