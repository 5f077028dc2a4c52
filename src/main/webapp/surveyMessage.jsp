<%@ page contentType="text/html; charset=UTF-8" session="true" import="com.kd.kineticSurvey.beans.Message, com.kd.kineticSurvey.beans.UserContext" %><%!
    private static String text(String value) {
        return value == null ? "" : value;
    }
    private static String attr(String value) {
        return text(value).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
%><%
    // The message that MessageHandler.sendMessage put in the session (there may be none).
    Message messageInfo = (Message) session.getAttribute("messageInfo");
    if (messageInfo == null) {
        messageInfo = new Message();
    }
    // A servlet's own reason for the error (e.g. SubmitPage: the submission is locked by another
    // user), which it leaves in the session's UserContext; shown once.
    UserContext userContext = (UserContext) session.getAttribute("UserContext");
    String userMessage = userContext == null ? null : userContext.getErrorMessage();
    if (text(userMessage).length() > 0) {
        userContext.setErrorMessage("");
    }
    String body = "";
    if (text(messageInfo.getPageBackgroundColor()).length() > 0) {
        body += "background-color: " + messageInfo.getPageBackgroundColor() + ";";
    }
    if (text(messageInfo.getPageBackgroundImage()).length() > 0) {
        body += "background-image: url('" + messageInfo.getPageBackgroundImage() + "');";
    }
%><html>
<head>
<title><%= attr(messageInfo.getPageName()) %></title>
<% if (text(messageInfo.getPageStylesheet()).length() > 0) { %><link rel="stylesheet" type="text/css" href="<%= attr(messageInfo.getPageStylesheet()) %>"><% } %>
</head>
<body style="<%= attr(body) %>">
<% if (text(messageInfo.getHeaderFile()).length() > 0) { %><img src="<%= attr(messageInfo.getHeaderFile()) %>" alt=""><% } %>
<div id="message" class="message" style="<%= attr(messageInfo.getMessageTextStyle()) %>"><%= text(messageInfo.getMessageText()) %></div>
<% if (text(userMessage).length() > 0) { %><div id="errorMessage" class="errorMessage"><%= attr(userMessage) %></div><% } %>
</body>
</html>
