<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"%>
<%@ page import="com.kd.ksr.profiling.Recording, com.kineticdata.profiling.Profile"%>
<%@ page import="java.net.URLEncoder, java.util.List, java.util.Map"%>
<%@ page import="org.apache.commons.lang3.StringEscapeUtils"%>
<%--
  A recording (PerformanceManager?rid=<id>, "Global" for the global profile). Request recording
  (null for an unknown id) and RequestUri. Shows the recording's profile: each timed call with the
  attributes it ran under, its count and its total and average time (ms), and links to the report
  of each template it holds (srv, with rid for a recording of its own).
--%>
<%
    String uri = (String) request.getAttribute("RequestUri");
    Recording recording = (Recording) request.getAttribute("recording");
%>
<html>
<head><title>Recording</title></head>
<body>
<h1>Recording</h1>
<p><a href="<%= uri %>">Performance Manager</a></p>
<% if (recording == null) { %>
<p>There is no recording <%= StringEscapeUtils.escapeHtml4(request.getParameter("rid")) %>.</p>
<% } else {
       Profile profile = recording.getProfiler().buildProfile();
       List<String> templateIds = profile.getAttributes().get("Template Id");
       String rid = "Global".equals(recording.getId()) ? "" : "&amp;rid=" + URLEncoder.encode(recording.getId(), "UTF-8"); %>
<p>Recording <b id="recordingId"><%= StringEscapeUtils.escapeHtml4(recording.getId()) %></b>, started <%= recording.getStartDate() %>,
  <%= recording.active() ? "active" : "ended " + recording.getEndDate() %>.</p>
<p>Templates:</p>
<ul>
<% if (templateIds != null) for (String templateId : templateIds) { %>
  <li><a href="<%= uri %>?srv=<%= URLEncoder.encode(templateId, "UTF-8") %><%= rid %>"><%= StringEscapeUtils.escapeHtml4(templateId) %></a></li>
<% } %>
</ul>
<table border="1">
<tr><th>Call</th><th>Attributes</th><th>Count</th><th>Total (ms)</th><th>Average (ms)</th></tr>
<% for (Profile.Call call : profile.getCalls()) { %>
<tr><td><%= StringEscapeUtils.escapeHtml4(call.getName()) %></td>
  <td><% for (Map.Entry<String, String> attribute : call.getAttributes().entrySet()) { %><%= StringEscapeUtils.escapeHtml4(attribute.getKey() + "=" + attribute.getValue()) %><br/><% } %></td>
  <td><%= call.getCount() %></td><td><%= String.format("%.3f", call.getTotalTime()) %></td><td><%= String.format("%.3f", call.getAverageTime()) %></td></tr>
<% } %>
</table>
<p><%= profile.getCalls().size() %> call(s).</p>
<% } %>
</body>
</html>
