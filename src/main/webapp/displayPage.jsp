<%@ page contentType="text/html; charset=UTF-8" session="true"
         import="com.kd.kineticSurvey.beans.CustomerSurvey, java.util.Iterator, java.util.Map" %><%!
    private static String text(String value) {
        return value == null ? "" : value;
    }
    private static String html(String value) {
        return text(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
    private static String js(String value) {
        return text(value).replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n").replace("<", "\\x3c");
    }
    /** Page messages; the validation messages are joined with a backslash and n. */
    private static String lines(String message) {
        StringBuilder out = new StringBuilder();
        for (String line : text(message).split("\\\\n|\n")) {
            if (line.trim().length() > 0) {
                out.append("<li>").append(html(line)).append("</li>");
            }
        }
        return out.toString();
    }
%><%
    // The survey page that DisplayPage (or SubmitPage, after invalid answers) put in the request.
    CustomerSurvey customerSurvey = (CustomerSurvey) request.getAttribute("customerSurvey");
    String csrv = customerSurvey.getCustomerSurveyInstanceID();
    String title = text(customerSurvey.getPageName()).length() > 0 ? customerSurvey.getPageName() : customerSurvey.getSurveyTemplateName();
    // The display request's own query string (its custom parameters go on to the next page).
    String queryString = request.getParameter("queryString") != null ? request.getParameter("queryString")
            : (String) request.getAttribute("javax.servlet.forward.query_string");
    String errors = lines(customerSurvey.getErrorMessage());
    String successes = lines(customerSurvey.getSuccessMessage());
%><html>
<head>
<title><%= html(title) %></title>
<% if (text(customerSurvey.getStylesheetFileName()).length() > 0) { %><link rel="stylesheet" type="text/css" href="<%= html(customerSurvey.getStylesheetFileName()) %>">
<% } %><% if (text(customerSurvey.getStyleInfo()).length() > 0) { %><style type="text/css"><%= customerSurvey.getStyleInfo() %></style>
<% } %><script type="text/javascript">
    // File upload for an attachment question: FileLoader.open(questionId) (the question's button)
    // opens a window with a form posting the file to UploadFile; its answer, in that window, puts
    // the file's name into FileLoader.questionObj (the question's field) and calls
    // Action._setFileLink, which shows the name as a link to the file's download.
    var KD = {utils: {
        FileLoader: {questionObj: null,
            sessionID: function () { return document.forms.pageQuestionsForm.sessionID.value; },
            open: function (questionId) {
                this.questionObj = document.getElementById('SRVQSTN_' + questionId);
                var upload = window.open('', 'KDFileLoader', 'width=420,height=160');
                upload.document.write('<html><body><form method="post" enctype="multipart/form-data" action="UploadFile'
                        + '?questionID=' + encodeURIComponent(questionId) + '&amp;sessionID=' + encodeURIComponent(this.sessionID())
                        + '"><input type="file" name="file"> <input type="submit" value="Upload"></form></body></html>');
                upload.document.close();
            }
        },
        Action: {_setFileLink: function (field) {
            var link = document.getElementById(field.id + '_link');
            if (!link) {
                link = document.createElement('a');
                link.id = field.id + '_link';
                field.parentNode.insertBefore(link, field.nextSibling);
            }
            link.href = 'SimpleDataRequest?dataRequestId=attachment&requestName=attachment'
                    + '&sessionId=' + encodeURIComponent(KD.utils.FileLoader.sessionID())
                    + '&questionId=' + encodeURIComponent(field.id.replace(/^SRVQSTN_/, ''))
                    + '&fileName=' + encodeURIComponent(field.value);
            link.innerHTML = '';
            link.appendChild(document.createTextNode(field.value));
        }}
    }};
</script>
<% if (text(customerSurvey.getJavascriptFileName()).length() > 0) { %><script type="text/javascript" src="<%= html(customerSurvey.getJavascriptFileName()) %>"></script>
<% } %><%= text(customerSurvey.getCustomHeaderContent()) %>
</head>
<body>
<div id="header">
<% if (customerSurvey.getHeaderImgTag().length() > 0) { %><%= customerSurvey.getHeaderImgTag() %> alt=""><% } %>
<h1><%= html(customerSurvey.getSurveyTemplateName()) %></h1>
</div>
<% if (errors.length() > 0) { %><ul id="errorMessage" class="errorMessage"><%= errors %></ul><% } %>
<% if (successes.length() > 0) { %><ul id="successMessage" class="successMessage"><%= successes %></ul><% } %>
<form id="pageQuestionsForm" name="pageQuestionsForm" method="post" action="SubmitPage">
<input type="hidden" name="templateID" value="<%= html(customerSurvey.getSurveyTemplateInstanceID()) %>">
<input type="hidden" name="pageID" value="<%= html(customerSurvey.getPageInstanceID()) %>">
<input type="hidden" name="sessionID" value="<%= html(customerSurvey.getCustomerSessionInstanceID()) %>">
<%-- A new survey has no request id yet: "null", which SubmitPage and CustomerSurvey read as none. --%>
<input type="hidden" name="surveyRequestID" value="<%= html(String.valueOf(customerSurvey.getCustomerSurveyRequestID())) %>">
<% if (csrv != null && csrv.length() > 0) { %><input type="hidden" name="csrv" value="<%= html(csrv) %>">
<% } else { %><input type="hidden" name="srv" value="<%= html(customerSurvey.getSurveyTemplateInstanceID()) %>">
<% } %><input type="hidden" name="queryString" value="<%= html(queryString) %>">
<div id="questions">
<%= text(customerSurvey.getQuestions()) %>
</div>
</form>
<%  // After invalid answers the page comes back with the answers given.
    Map answers = customerSurvey.getAnswers();
    if (!answers.isEmpty()) { %><script type="text/javascript">
    var answers = {<%
        for (Iterator it = answers.entrySet().iterator(); it.hasNext();) {
            Map.Entry answer = (Map.Entry) it.next(); %>
        '<%= js((String) answer.getKey()) %>': '<%= js((String) answer.getValue()) %>'<%= it.hasNext() ? "," : "" %><%
        } %>
    };
    var fields = document.getElementById('pageQuestionsForm').elements;
    for (var i = 0; i < fields.length; i++) {
        var field = fields[i];
        if (!answers.hasOwnProperty(field.name)) { continue; }
        if (field.type == 'radio' || field.type == 'checkbox') {
            field.checked = (field.value == answers[field.name]);
        } else {
            field.value = answers[field.name];
        }
    }
</script>
<% } %></body>
</html>
