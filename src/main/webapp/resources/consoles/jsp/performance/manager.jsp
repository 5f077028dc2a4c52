<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"%>
<%@ page import="com.kd.ksr.profiling.Profiler, com.kd.ksr.profiling.Recording"%>
<%@ page import="java.net.URLEncoder, java.util.ArrayList, java.util.List"%>
<%@ page import="org.apache.commons.lang3.StringEscapeUtils"%>
<%--
  The performance manager (PerformanceManager with no srv, rid or action). Request RequestUri (the
  links and actions go back to it), QueryString and view ("global" or "recordings": the section
  shown, kept in the session; any other value shows both). Actions are GET links with action (and
  id for a recording), which PerformanceManager carries out and redirects back here; the warning
  of an unknown action comes in the session and is shown once.
--%>
<%
    String uri = (String) request.getAttribute("RequestUri");
    String view = (String) request.getAttribute("view");
    String warning = (String) session.getAttribute("warning");
    session.removeAttribute("warning");
    String sessionRecordingId = (String) session.getAttribute(Profiler.RECORDING_ID_SESSION_ATTRIBUTE);
    Recording sessionRecording = sessionRecordingId == null ? null : Profiler.getRecording(sessionRecordingId);
    List<Recording> recordings = new ArrayList<Recording>(Profiler.getRecordings());
    List<String> templateIds = Profiler.getGlobalProfile().getAttributes().get("Template Id");
%>
<html>
<head><title>Performance Manager</title></head>
<body>
<h1>Performance Manager</h1>
<p><a href="<%= request.getContextPath() %>/AdminConsole">Admin Console</a>
  | View: <a href="<%= uri %>?view=global">global</a> <a href="<%= uri %>?view=recordings">recordings</a>
  <a href="<%= uri %>?view=all">all</a></p>
<% if (warning != null) { %>
<p id="warning"><b><%= StringEscapeUtils.escapeHtml4(warning) %></b></p>
<% } %>
<% if (!"recordings".equals(view)) { %>
<h2>Global profiling</h2>
<p>Global profiling is <b id="globalState"><%= Profiler.isGlobalAnalyticsEnabled() ? "enabled" : "disabled" %></b>:
  <a href="<%= uri %>?action=enable">enable</a> | <a href="<%= uri %>?action=disable">disable</a>
  | <a href="<%= uri %>?action=clear">clear</a> | <a href="<%= uri %>?rid=Global">the global profile</a></p>
<p>Templates profiled:</p>
<ul>
<% if (templateIds != null) for (String templateId : templateIds) { %>
  <li><a href="<%= uri %>?srv=<%= URLEncoder.encode(templateId, "UTF-8") %>"><%= StringEscapeUtils.escapeHtml4(templateId) %></a></li>
<% } %>
</ul>
<% } %>
<% if (!"global".equals(view)) { %>
<h2>Recordings</h2>
<p>This session's recording: <b id="sessionRecording"><%= sessionRecording == null || !sessionRecording.active() ? "none" : StringEscapeUtils.escapeHtml4(sessionRecordingId) %></b>
  | <a href="<%= uri %>?action=startRecording">start a recording</a>
  | <a href="<%= uri %>?action=clearRecordings">delete all recordings</a></p>
<table border="1">
<tr><th>Recording</th><th>Started</th><th>Ended</th><th></th></tr>
<% for (Recording recording : recordings) {
       String id = URLEncoder.encode(recording.getId(), "UTF-8"); %>
<tr><td><a href="<%= uri %>?rid=<%= id %>"><%= StringEscapeUtils.escapeHtml4(recording.getId()) %></a></td>
  <td><%= recording.getStartDate() %></td><td><%= recording.active() ? "active" : String.valueOf(recording.getEndDate()) %></td>
  <td><% if (recording.active()) { %><a href="<%= uri %>?action=endRecording&amp;id=<%= id %>">end</a> | <% } %>
    <a href="<%= uri %>?action=deleteRecording&amp;id=<%= id %>">delete</a></td></tr>
<% } %>
</table>
<% } %>
</body>
</html>
