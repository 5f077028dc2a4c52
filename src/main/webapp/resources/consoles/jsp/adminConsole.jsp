<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"%>
<%@ page import="com.kd.kineticSurvey.beans.UserContext"%>
<%@ page import="org.apache.commons.lang3.StringEscapeUtils"%>
<%--
  The admin console (AdminConsole forwards here). Request attributes from AdminConsole: curActive
  (the tab shown), configPage, authType and the tabs' success and error messages. Each tab is its
  own page under admin_partials/, included here; its forms post to the console servlets, which
  come back through AdminConsole.
--%>
<%
    String ctx = request.getContextPath();
    String[][] tabs = {
        // curActive value, label, partial
        {"web_properties", "Web Properties", "webProperties.jsp"},
        {"import", "Import", "import.jsp"},
        {"export", "Export", "export.jsp"},
        {"task_manager", "Task Manager", "taskManager.jsp"},
        {"information", "Information", "information.jsp"},
        {"log", "Log", "log.jsp"}
    };
    String curActive = (String) request.getAttribute("curActive");
    String partial = null;
    for (String[] tab : tabs) {
        if (tab[0].equals(curActive)) {
            partial = tab[2];
        }
    }
    if (partial == null) {
        curActive = tabs[0][0];
        partial = tabs[0][2];
    }
    UserContext userContext = (UserContext) session.getAttribute("UserContext");
    String userName = userContext != null ? userContext.getUserName() : "";
    String authType = (String) request.getAttribute("authType");
%>
<html>
<head><title>Admin Console</title></head>
<body>
<h1>Admin Console</h1>
<p>Logged in as <b><%= StringEscapeUtils.escapeHtml4(userName) %></b>
  (authentication: <%= StringEscapeUtils.escapeHtml4(authType == null ? "" : authType) %>)
  | <a href="<%= ctx %>/CacheManager">Cache Manager</a>
  | <a href="<%= ctx %>/PerformanceManager">Performance Manager</a>
  | <a href="<%= ctx %>/KSAuthenticationServlet?logout=true&amp;logoutURL=<%= ctx %>/AdminConsole">Log out</a></p>
<p id="tabs">
<% for (String[] tab : tabs) {
       if (tab[0].equals(curActive)) { %>
  [<b><%= tab[1] %></b>]
<%     } else { %>
  [<a href="<%= ctx %>/AdminConsole?curActive=<%= tab[0] %>"><%= tab[1] %></a>]
<%     }
   } %>
</p>
<hr/>
<div id="<%= curActive %>">
<jsp:include page='<%= "/resources/consoles/jsp/admin_partials/" + partial %>'/>
</div>
</body>
</html>
