<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"%>
<%@ page import="com.kd.ksr.cache.AnswerCache, com.kd.ksr.cache.CatalogCache, com.kd.ksr.cache.DatasetCache, com.kd.ksr.cache.PageCache, com.kd.ksr.cache.TemplateCache"%>
<%--
  The cache manager's overview (CacheManager forwards here when no cache is named): each cache
  with the count of what it holds, and a link to its listing (CacheManager?cache=...).
--%>
<%
    String ctx = request.getContextPath();
    Object[][] caches = {
        // cache parameter, label, count
        {"answer", "Answer cache (submission pages)", AnswerCache.getCount()},
        {"catalog", "Catalog cache", CatalogCache.getCount()},
        {"dataset", "Dataset cache", DatasetCache.getCount()},
        {"page", "Page cache", PageCache.getCount()},
        {"template", "Template cache", TemplateCache.getCount()}
    };
%>
<html>
<head><title>Cache Manager</title></head>
<body>
<h1>Cache Manager</h1>
<p><a href="<%= ctx %>/AdminConsole">Admin Console</a></p>
<table border="1">
<tr><th>Cache</th><th>Items</th></tr>
<% for (Object[] cache : caches) { %>
<tr><td><a href="<%= ctx %>/CacheManager?cache=<%= cache[0] %>"><%= cache[1] %></a></td><td id="<%= cache[0] %>Count"><%= cache[2] %></td></tr>
<% } %>
</table>
</body>
</html>
