<%@ page contentType="text/html; charset=UTF-8" session="true"
         import="com.kd.kineticSurvey.beans.CustomerSurveyReview, java.net.URLEncoder, java.util.List" %><%!
    private static String text(String value) {
        return value == null ? "" : value;
    }
    private static String html(String value) {
        return text(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
%><%
    // Every answered page of the submission (ReviewRequest), read-only. The first page is always
    // filled with its answers, the others only when all pages are preloaded (loadAllPages); an
    // other page links to ReviewRequestPage, which shows it filled.
    List pages = (List) request.getAttribute("RequestPages");
    CustomerSurveyReview first = pages.isEmpty() ? null : (CustomerSurveyReview) pages.get(0);
%><html>
<head>
<title><%= first == null ? "Review" : html(first.getSurveyTemplateName()) %></title>
<% for (int i = 0; i < pages.size(); i++) {
       CustomerSurveyReview reviewPage = (CustomerSurveyReview) pages.get(i);
       if (text(reviewPage.getStyleInfo()).length() > 0) { %><style type="text/css"><%= reviewPage.getStyleInfo() %></style>
<%     }
   } %></head>
<body>
<h1><%= first == null ? "Review" : html(first.getSurveyTemplateName()) %></h1>
<% for (int i = 0; i < pages.size(); i++) {
       CustomerSurveyReview reviewPage = (CustomerSurveyReview) pages.get(i);
       boolean loaded = i == 0 || reviewPage.getLoadAllPages(); %>
<div class="reviewPage" id="<%= html(reviewPage.getSanitizedPageId()) %>">
<h2><%= html(reviewPage.getPageName()) %></h2>
<% if (loaded) { %><fieldset disabled="disabled">
<%= text(reviewPage.getQuestions()) %>
</fieldset>
<%     if (reviewPage.getJavascriptEvents().length() > 0) { %><script type="text/javascript"><%= reviewPage.getJavascriptEvents() %></script>
<%     }
   } else { %><a href="ReviewRequestPage?csrv=<%= URLEncoder.encode(text(reviewPage.getCustomerSurveyInstanceID()), "UTF-8") %>&amp;pageInstanceID=<%= URLEncoder.encode(text(reviewPage.getPageInstanceID()), "UTF-8") %>">Show this page</a>
<% } %></div>
<% } %>
</body>
</html>
