<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"%>
<%@ page import="com.kd.ksr.beans.Template, com.kineticdata.profiling.Profile"%>
<%@ page import="java.util.Map"%>
<%@ page import="org.apache.commons.lang3.StringEscapeUtils"%>
<%--
  A template's profile (PerformanceManager?srv=<template id>[&rid=<recording id>]). Request
  Template (null for an unknown id), profile (the global one, or the recording's; unset for an
  unknown recording) and RequestUri. Shows the profile's calls that ran for this template (their
  "Template Id" attribute), each with its other attributes, count, total and average time (ms).
--%>
<%
    String uri = (String) request.getAttribute("RequestUri");
    Template template = (Template) request.getAttribute("Template");
    Profile profile = (Profile) request.getAttribute("profile");
    String rid = request.getParameter("rid");
%>
<html>
<head><title>Template profile</title></head>
<body>
<h1>Template profile</h1>
<p><a href="<%= uri %>">Performance Manager</a></p>
<% if (template == null) { %>
<p>There is no template <%= StringEscapeUtils.escapeHtml4(request.getParameter("srv")) %>.</p>
<% } else { %>
<p>Template <b id="templateName"><%= StringEscapeUtils.escapeHtml4(template.getName()) %></b> (<%= StringEscapeUtils.escapeHtml4(template.getInstanceId()) %>),
  <%= rid == null ? "global profile" : "recording " + StringEscapeUtils.escapeHtml4(rid) %>.</p>
<%     if (profile == null) { %>
<p>There is no recording <%= StringEscapeUtils.escapeHtml4(rid) %>.</p>
<%     } else {
           int shown = 0; %>
<table border="1">
<tr><th>Call</th><th>Attributes</th><th>Count</th><th>Total (ms)</th><th>Average (ms)</th></tr>
<%         for (Profile.Call call : profile.getCalls()) {
               if (!template.getInstanceId().equals(call.getAttributes().get("Template Id"))) continue;
               shown++; %>
<tr><td><%= StringEscapeUtils.escapeHtml4(call.getName()) %></td>
  <td><% for (Map.Entry<String, String> attribute : call.getAttributes().entrySet()) {
             if (!"Template Id".equals(attribute.getKey())) { %><%= StringEscapeUtils.escapeHtml4(attribute.getKey() + "=" + attribute.getValue()) %><br/><% }
         } %></td>
  <td><%= call.getCount() %></td><td><%= String.format("%.3f", call.getTotalTime()) %></td><td><%= String.format("%.3f", call.getAverageTime()) %></td></tr>
<%         } %>
</table>
<p><%= shown %> call(s).</p>
<%     }
   } %>
</body>
</html>
