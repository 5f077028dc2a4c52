<%@ page contentType="text/html; charset=UTF-8" session="true" import="com.kd.kineticSurvey.beans.Message" %><%!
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
</body>
</html>
