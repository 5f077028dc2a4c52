<%@ page contentType="text/html; charset=UTF-8" session="true"
         import="com.kd.kineticSurvey.beans.CustomerSurveyReview" %><%!
    private static String text(String value) {
        return value == null ? "" : value;
    }
    private static String html(String value) {
        return text(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
%><%
    // One answered page of the submission (ReviewRequestPage), read-only: a part of the review.
    CustomerSurveyReview reviewPage = (CustomerSurveyReview) request.getAttribute("ReviewPage");
%><div class="reviewPage" id="<%= html(reviewPage.getSanitizedPageId()) %>">
<% if (text(reviewPage.getStyleInfo()).length() > 0) { %><style type="text/css"><%= reviewPage.getStyleInfo() %></style>
<% } %><h2><%= html(reviewPage.getPageName()) %></h2>
<fieldset disabled="disabled">
<%= text(reviewPage.getQuestions()) %>
</fieldset>
<% if (reviewPage.getJavascriptEvents().length() > 0) { %><script type="text/javascript"><%= reviewPage.getJavascriptEvents() %></script>
<% } %></div>
