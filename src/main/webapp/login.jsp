<%@ page contentType="text/html; charset=UTF-8" import="com.kd.kineticSurvey.beans.UserContext, org.apache.commons.lang3.StringEscapeUtils" %><%
    // The log-in page that ARSDirectAuthentication redirects to. The session's UserContext holds the
    // message of the last attempt, the page to go back to and the authentication type (Config for
    // the consoles); the form posts them to KSAuthenticationServlet.
    UserContext userContext = (UserContext) session.getAttribute("UserContext");
    String errorMessage = "";
    String successMessage = "";
    String originatingPage = "";
    String authenticationType = "";
    String userName = "";
    if (userContext != null) {
        errorMessage = userContext.getErrorMessage();
        successMessage = userContext.getSuccessMessage();
        originatingPage = userContext.getOriginatingPage();
        authenticationType = userContext.getAuthenticationType();
        userName = userContext.getUserName();
    }
%><!DOCTYPE html>
<html>
<head>
<title>Log in</title>
</head>
<body>
<h1>Log in</h1>
<% if (errorMessage != null && errorMessage.length() > 0) { %>
<p class="error"><%= StringEscapeUtils.escapeHtml4(errorMessage) %></p>
<% } %>
<% if (successMessage != null && successMessage.length() > 0) { %>
<p class="success"><%= StringEscapeUtils.escapeHtml4(successMessage) %></p>
<% } %>
<form method="post" action="<%= request.getContextPath() %>/KSAuthenticationServlet">
  <p><label>User name <input type="text" name="UserName" value="<%= StringEscapeUtils.escapeHtml4(userName) %>"></label></p>
  <p><label>Password <input type="password" name="Password"></label></p>
  <p><label>Authentication <input type="text" name="Authentication"></label></p>
  <input type="hidden" name="originatingPage" value="<%= StringEscapeUtils.escapeHtml4(originatingPage) %>">
  <input type="hidden" name="authenticationType" value="<%= StringEscapeUtils.escapeHtml4(authenticationType) %>">
  <p><input type="submit" value="Log in"></p>
</form>
</body>
</html>
