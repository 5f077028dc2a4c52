<%@ page contentType="text/html; charset=UTF-8" session="true" %><%
    // TimezoneOffsetFilter keeps the page asked for (URI and query, XML-escaped) in tzReferer and
    // sends the browser here; the page goes back to it with the browser's offset in tzOffset
    // (minutes, as Date.getTimezoneOffset gives it). Without script, the link and the refresh go
    // back with tzOffset=0.
    String referer = (String) session.getAttribute("tzReferer");
    if (referer == null) {
        referer = request.getContextPath() + "/";
    }
    String back = referer + (referer.indexOf('?') == -1 ? "?" : "&amp;") + "tzOffset=0";
%><html>
<head>
<title>One moment</title>
<noscript><meta http-equiv="refresh" content="0;url=<%= back %>"></noscript>
</head>
<body>
<p><a id="tzBack" href="<%= back %>">Continue</a></p>
<script type="text/javascript">
    var url = document.getElementById('tzBack').getAttribute('href');
    window.location.replace(url.replace(/tzOffset=0$/, 'tzOffset=' + new Date().getTimezoneOffset()));
</script>
</body>
</html>
