<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"%>
<%@ page import="com.kd.kineticSurvey.beans.JarInfo"%>
<%@ page import="com.kd.kineticSurvey.beans.LicenseInfo"%>
<%@ page import="com.kd.kineticSurvey.beans.SystemInfo"%>
<%@ page import="com.kd.kineticSurvey.impl.LicenseValidation"%>
<%@ page import="com.kd.kineticSurvey.impl.RemedyHandler"%>
<%@ page import="com.kd.kineticSurvey.impl.SurveyUtilities"%>
<%@ page import="java.util.Map"%>
<%@ page import="java.util.SortedMap"%>
<%@ page import="org.apache.commons.lang3.StringEscapeUtils"%>
<%--
  Information tab: the licences (LicenseInfo, after LicenseValidation's manager licence check),
  the library versions (JarInfo) and the system information (SystemInfo).
--%>
<h2>Licences</h2>
<%
    String managerCheck = "Manager licence check completed.";
    try {
        LicenseValidation.getInstance().runManagerLicenseCheck(new RemedyHandler());
    } catch (Exception e) {
        managerCheck = "Manager licence check failed: " + e;
    }
%>
<table border="1">
  <tr><th>Licence</th><th>Type</th><th>Site</th><th>Server</th><th>Application</th><th>Value</th></tr>
<% String[] licenceNames = {"Survey License Key", "Request License Key", "Manager License Key"};
   for (String name : licenceNames) {
       LicenseInfo licence = new LicenseInfo();
       licence.setLicenseName(name);
       if (licence.getLicenseKey() == null || licence.getLicenseKey().length() == 0) { %>
  <tr><td><%= name %></td><td colspan="5">No licence is installed.</td></tr>
<%     } else if (licence.getLicenseType().length() == 0) { %>
  <tr><td><%= name %></td><td colspan="5">The licence key is not valid.</td></tr>
<%     } else { %>
  <tr><td><%= name %></td>
    <td><%= StringEscapeUtils.escapeHtml4(licence.getLicenseType()) %></td>
    <td><%= StringEscapeUtils.escapeHtml4(licence.getLicenseSite()) %></td>
    <td><%= StringEscapeUtils.escapeHtml4(licence.getServerName()) %></td>
    <td><%= StringEscapeUtils.escapeHtml4(licence.getApplicationName()) %></td>
    <td><%= StringEscapeUtils.escapeHtml4(licence.getExpirationType()) %>: <%= StringEscapeUtils.escapeHtml4(licence.getLicenseValue()) %></td></tr>
<%     }
   } %>
</table>
<p><%= StringEscapeUtils.escapeHtml4(managerCheck) %> Manager users in use: <%= new LicenseInfo().getManagerUserCount() %></p>

<h2>Library Versions</h2>
<table border="1">
  <tr><th>Library</th><th>Version</th><th>Confidence</th><th>File</th></tr>
<% JarInfo jars = new JarInfo();
   for (int i = 1; i <= jars.getJarCount(); i++) { %>
  <tr><td><%= StringEscapeUtils.escapeHtml4(jars.getJarKey(i)) %></td>
    <td><%= StringEscapeUtils.escapeHtml4(jars.getJarVersion(i)) %></td>
    <td><%= StringEscapeUtils.escapeHtml4(jars.getJarConfidence(i)) %></td>
    <td><%= StringEscapeUtils.escapeHtml4(jars.getJarName(i)) %></td></tr>
<% } %>
</table>

<h2>System Information</h2>
<table border="1">
<% SortedMap<String, String> system = new SystemInfo().getSystemProperties();
   system.put("Application Directory", SurveyUtilities.getContextBasePath(application));
   system.put("Web Server", application.getServerInfo());
   system.put("AR Server", RemedyHandler.DEFAULT_SERVER + " (version " + RemedyHandler.getServerVersionString() + ")");
   for (Map.Entry<String, String> entry : system.entrySet()) { %>
  <tr><td><%= StringEscapeUtils.escapeHtml4(entry.getKey()) %></td><td><%= StringEscapeUtils.escapeHtml4(String.valueOf(entry.getValue())) %></td></tr>
<% } %>
</table>
