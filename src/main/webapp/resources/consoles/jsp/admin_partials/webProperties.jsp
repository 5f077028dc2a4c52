<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"%>
<%@ page import="com.kd.kineticSurvey.beans.CurrentProperties"%>
<%@ page import="java.util.ArrayList"%>
<%@ page import="java.util.Collections"%>
<%@ page import="java.util.List"%>
<%@ page import="org.apache.commons.lang3.StringEscapeUtils"%>
<%--
  Web properties tab: WEB-INF/ksrconfig.properties as loaded (CurrentProperties). With
  configPage=edit, a form posting every property to ConfigServlet with UpdateProperties; the
  posted set replaces the file, so each property is posted, passwords as stored (an unchanged
  stored value keeps its password). INITIAL_STARTUP is kept while its box is ticked.
--%>
<%
    String ctx = request.getContextPath();
    String configPage = (String) request.getAttribute("configPage");
    String success = (String) request.getAttribute("configSuccessMessage");
    String error = (String) request.getAttribute("configErrorMessage");
    CurrentProperties cp = new CurrentProperties();
    List<String> keys = new ArrayList<String>();
    for (Object key : cp.getProperties().keySet()) {
        keys.add((String) key);
    }
    Collections.sort(keys);
    List<String> flags = java.util.Arrays.asList("ENCRYPT_PASSWORD", "USE_SSO_FOR_CONSOLES", "API_IMPERSONATE_USER");
%>
<h2>Web Properties</h2>
<% if (success != null && success.length() > 0) { %>
<p id="configSuccessMessage" style="color:green"><%= success %></p>
<% } %>
<% if (error != null && error.length() > 0) { %>
<p id="configErrorMessage" style="color:red"><%= error %></p>
<% } %>
<% if ("edit".equals(configPage)) { %>
<form method="post" action="<%= ctx %>/ConfigServlet">
<table>
<%   for (String key : keys) {
         if (key.equals("INITIAL_STARTUP")) {
             continue;
         }
         String value = StringEscapeUtils.escapeHtml4(cp.getProperty(key)); %>
  <tr><td><%= StringEscapeUtils.escapeHtml4(key) %></td><td>
<%       if (flags.contains(key)) {
             boolean on = "true".equalsIgnoreCase(cp.getProperty(key)); %>
    <select name="<%= StringEscapeUtils.escapeHtml4(key) %>">
      <option value="true"<%= on ? " selected=\"selected\"" : "" %>>true</option>
      <option value="false"<%= on ? "" : " selected=\"selected\"" %>>false</option>
    </select>
<%       } else if (key.endsWith("_PWD")) { %>
    <input type="password" name="<%= StringEscapeUtils.escapeHtml4(key) %>" value="<%= value %>" size="40"/>
<%       } else { %>
    <input type="text" name="<%= StringEscapeUtils.escapeHtml4(key) %>" value="<%= value %>" size="80"/>
<%       } %>
  </td></tr>
<%   } %>
  <tr><td>INITIAL_STARTUP</td><td>
    <input type="checkbox" name="INITIAL_STARTUP" value="TRUE"<%= cp.getProperties().containsKey("INITIAL_STARTUP") ? " checked=\"checked\"" : "" %>/>
    only the local configuration administrator may log in to the console</td></tr>
</table>
<input type="submit" name="UpdateProperties" value="Save"/>
<a href="<%= ctx %>/ConfigServlet">Cancel</a>
</form>
<% } else { %>
<table border="1">
<%   for (String key : keys) {
         String value = cp.getProperty(key);
         if (key.endsWith("_PWD") && value.length() > 0) {
             value = "********";
         } %>
  <tr><td><%= StringEscapeUtils.escapeHtml4(key) %></td><td><%= StringEscapeUtils.escapeHtml4(value) %></td></tr>
<%   } %>
</table>
<p><a href="<%= ctx %>/ConfigServlet?configPage=edit">Edit the properties</a></p>
<% } %>
