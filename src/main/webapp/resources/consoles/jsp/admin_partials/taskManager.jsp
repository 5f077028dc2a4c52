<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"%>
<%@ page import="com.kd.kineticSurvey.impl.RemedyHandler"%>
<%@ page import="com.kd.kineticSurvey.record.KineticRecordPollerAdmin"%>
<%@ page import="org.apache.commons.lang3.StringEscapeUtils"%>
<%--
  Task manager tab: the record poller's state, and START / STOP posted as operation to
  TaskManagerServlet, which comes back to this tab through AdminConsole.
--%>
<%
    String ctx = request.getContextPath();
    String kineticTaskServer = (String) session.getAttribute("kineticTaskServer");
%>
<h2>Task Manager</h2>
<p>Record poller state: <b id="pollerState"><%= KineticRecordPollerAdmin.getRecordPoller().getState() %></b>
  (poll interval CREATOR_SLEEP_DELAY: <%= RemedyHandler.CREATOR_SLEEP_DELAY / 1000 %> s; 0 leaves it stopped)</p>
<% if (kineticTaskServer != null && kineticTaskServer.length() > 0) { %>
<p>Default Kinetic Task Server: <%= StringEscapeUtils.escapeHtml4(kineticTaskServer) %></p>
<% } %>
<form method="post" action="<%= ctx %>/TaskManagerServlet">
  <input type="hidden" name="curActive" value="task_manager"/>
  <input type="submit" name="operation" value="START"/>
  <input type="submit" name="operation" value="STOP"/>
</form>
