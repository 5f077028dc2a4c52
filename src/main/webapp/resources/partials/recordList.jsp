<%@ page contentType="text/html; charset=UTF-8" session="true"
         import="com.kd.arsHelpers.SimpleEntry, java.util.List" %><%!
    private static String text(String value) {
        return value == null ? "" : value;
    }
    private static String html(String value) {
        return text(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
%><%
    // The records of a simple data request asked with format=recordList (SimpleDataRequest), in
    // the request's sort order: one item per record with the values of the fields that the
    // parameter "fields" names (field ids separated by commas), e.g. fields=600000500,700036000.
    List results = (List) request.getAttribute("resultsList");
    String[] fields = text(request.getParameter("fields")).split(",");
%><ul class="records">
<% if (results != null) { for (Object result : results) { SimpleEntry record = (SimpleEntry) result; %><li><%
        for (int i = 0; i < fields.length; i++) { %><%= i > 0 ? " " : "" %><span class="field"><%= html(record.getEntryFieldValue(fields[i].trim())) %></span><% } %></li>
<% } } %></ul>
