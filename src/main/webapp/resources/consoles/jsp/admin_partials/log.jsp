<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"%>
<%@ page import="com.kd.kineticSurvey.beans.CurrentProperties"%>
<%@ page import="com.kd.kineticSurvey.beans.LogViewer"%>
<%@ page import="java.util.Stack"%>
<%@ page import="org.apache.commons.lang3.StringEscapeUtils"%>
<%--
  Log tab: the current logger level, which a post of loggerLevel (to AdminConsole, curActive=log)
  changes until the next start or properties refresh (DEFAULT_LOG_LEVEL keeps it); and the
  application log through LogViewer, newest entry first.
--%>
<%
    String ctx = request.getContextPath();
    CurrentProperties cp = new CurrentProperties();
    String newLevel = request.getParameter("loggerLevel");
    if ("POST".equalsIgnoreCase(request.getMethod()) && newLevel != null && newLevel.length() > 0) {
        cp.setLoggerLevel(newLevel);
    }
    String level = cp.getCurrentLoggerLevel();
    String[] levels = {"ALL", "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL", "OFF"};
    int shown = 200;
%>
<h2>Logger Level</h2>
<form method="post" action="<%= ctx %>/AdminConsole">
  <input type="hidden" name="curActive" value="log"/>
  Current logger level: <b id="loggerLevel"><%= StringEscapeUtils.escapeHtml4(level) %></b>
  <select name="loggerLevel">
<% for (String l : levels) { %>
    <option<%= l.equals(level) ? " selected=\"selected\"" : "" %>><%= l %></option>
<% } %>
  </select>
  <input type="submit" value="Set"/>
</form>

<h2>Log</h2>
<%
    LogViewer viewer = new LogViewer();
    try {
        viewer.initialize();
    } catch (Exception e) {
        out.println("<p>The log cannot be shown: " + StringEscapeUtils.escapeHtml4(String.valueOf(e.getMessage())) + "</p>");
    }
    if (viewer.getHaveCopy()) {
        Stack entries = viewer.getEntryStack(); %>
<p>Log file: <%= StringEscapeUtils.escapeHtml4(viewer.getLogFileName()) %>
  (<%= entries.size() %> entries, the newest <%= Math.min(shown, entries.size()) %> shown)</p>
<p>Appenders:
<%      for (String appender : viewer.getAppenderInfo()) { %>
  <br/><%= StringEscapeUtils.escapeHtml4(appender) %>
<%      } %>
</p>
<pre id="log">
<%      for (int i = 0; i < shown && !entries.isEmpty(); i++) { %><%= StringEscapeUtils.escapeHtml4((String) entries.pop()) + "\n" %>
<%      } %></pre>
<%  } else { %>
<p>The log is empty or cannot be read.</p>
<%  } %>
