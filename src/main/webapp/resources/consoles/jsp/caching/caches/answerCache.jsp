<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"%>
<%@ page import="java.util.List, java.util.Map, org.apache.commons.lang3.StringEscapeUtils"%>
<%--
  The answer cache (CacheManager?cache=answer): request pageMapList, one map per cached submission
  page ("Submission Id", "Template Name", "Template Id", "Page Name", "Page Id", "Age" in ms).
  Each row posts removeCacheItem with its templateId, submissionId and pageId; the answer cache
  has no flush.
--%>
<%
    String ctx = request.getContextPath();
    List<Map<String, String>> rows = (List<Map<String, String>>) request.getAttribute("pageMapList");
    String[] columns = {"Submission Id", "Template Name", "Template Id", "Page Name", "Page Id", "Age"};
%>
<html>
<head><title>Answer Cache</title></head>
<body>
<h1>Answer Cache</h1>
<p><a href="<%= ctx %>/CacheManager">Cache Manager</a></p>
<table border="1">
<tr><% for (String column : columns) { %><th><%= column %></th><% } %><th></th></tr>
<% for (Map<String, String> row : rows) { %>
<tr><% for (String column : columns) { %><td><%= StringEscapeUtils.escapeHtml4(row.get(column)) %></td><% } %>
  <td><form method="post" action="<%= ctx %>/CacheManager">
    <input type="hidden" name="action" value="removeCacheItem"/>
    <input type="hidden" name="cache" value="answer"/>
    <input type="hidden" name="templateId" value="<%= StringEscapeUtils.escapeHtml4(row.get("Template Id")) %>"/>
    <input type="hidden" name="submissionId" value="<%= StringEscapeUtils.escapeHtml4(row.get("Submission Id")) %>"/>
    <input type="hidden" name="pageId" value="<%= StringEscapeUtils.escapeHtml4(row.get("Page Id")) %>"/>
    <input type="submit" value="Remove"/>
  </form></td></tr>
<% } %>
</table>
<p><%= rows.size() %> item(s).</p>
</body>
</html>
