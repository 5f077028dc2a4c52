<%@ page contentType="text/html; charset=UTF-8"
    import="java.util.regex.Matcher, java.util.regex.Pattern, com.kd.kineticSurvey.beans.SurveyTemplate, com.kd.kineticSurvey.impl.SurveyUtilities" %><%--
  The page editor of one template page (AdvanceEditor puts the page in the session as surveyTemplate).
  It shows the page's questions HTML with the template's stylesheet and the page's styles, and a form
  that posts the page's layers to SaveEditorValues: the contents layer (POST_Contents) and each
  question layer of the questions HTML (an element whose id is QLAYER_<question instance id>) as
  POST_QLAYER_<question instance id>, holding the layer's style. PageID carries the page's instance
  id behind the 5-character prefix that the save cuts off.
--%><%
    SurveyTemplate surveyTemplate = (SurveyTemplate) session.getAttribute("surveyTemplate");
    String questionsHTML = surveyTemplate.getQuestionsHTML();
    if (questionsHTML == null) {
        questionsHTML = "";
    }
    Pattern layerTag = Pattern.compile("<[^>]*\\sid\\s*=\\s*[\"']?(QLAYER_[^\"'\\s>]+)[^>]*>", Pattern.CASE_INSENSITIVE);
    Pattern styleAttribute = Pattern.compile("\\sstyle\\s*=\\s*(\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE);
%><html>
<head>
<title>Page Editor</title>
<% if (surveyTemplate.getStylesheetFileName() != null) { %>
<link rel="stylesheet" type="text/css" href="<%= SurveyUtilities.encodeXMLContent(surveyTemplate.getStylesheetFileName()) %>">
<% } %>
<style type="text/css">
<%= surveyTemplate.getStyleInfo() %>
</style>
<script type="text/javascript">
// SaveEditorValues answers in the window opened below and sets opener.saveMode back to false.
var saveMode = false;
</script>
</head>
<body>
<form method="post" action="SaveEditorValues" target="editorSave"
      onsubmit="saveMode = true; window.open('', 'editorSave', 'width=340,height=200');">
<input type="hidden" name="SurveyID" value="<%= SurveyUtilities.encodeXMLContent(surveyTemplate.getSurveyID()) %>">
<input type="hidden" name="PageID" value="PAGE_<%= SurveyUtilities.encodeXMLContent(surveyTemplate.getPageID()) %>">
<p>Contents: <input type="text" name="POST_Contents" value="" size="80"></p>
<%
    Matcher layers = layerTag.matcher(questionsHTML);
    while (layers.find()) {
        String layerID = layers.group(1);
        Matcher style = styleAttribute.matcher(layers.group());
        String layerStyle = "";
        if (style.find()) {
            layerStyle = style.group(2) != null ? style.group(2) : style.group(3);
        }
%>
<p><%= SurveyUtilities.encodeXMLContent(layerID) %>: <input type="text" name="POST_<%= SurveyUtilities.encodeXMLContent(layerID) %>" value="<%= SurveyUtilities.encodeXMLContent(layerStyle) %>" size="80"></p>
<%
    }
%>
<p><input type="submit" value="Save"></p>
</form>
<%-- The page's layers are placed within it, below the form. --%>
<div id="Contents" style="position: relative;"><%= questionsHTML %></div>
</body>
</html>
