package com.kd.kineticSurvey.filters;

import com.kd.kineticSurvey.servlets.Session;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * <div class="wide">
 * Filter to trap whether or not the request has a 'tzOffset' request parameter.
 * If the session does not have an entry, then 'tzOffsetCheck.jsp' is presented
 * to set the timezone. The original URL is stored in the session for the return.
 * </div>
 */
public class TimezoneOffsetFilter implements Filter {

    /**
     * <div class="wide">
     * Session attribute name to check for timezone offset.
     * </div>
     */
    private String tzAttribute = "tzOffset";
    
    /**
     * <div class="wide">
     * Used for storing the original request (with parameters).
     * </div>
     */
    private String refererAttribute = "tzReferer";
    

    /**
     * <div class="wide">
     * No op.
     * </div>
     * @param config servlet config
     */
    @Override
    public void init(FilterConfig config) throws ServletException {
        //nothing at the moment
    }
    
    /**
     * <div class="wide">
     * Locate the request parameter and if not present redirect to the 
     * JSP to retrieve the timezone. If the query contains the timezone
     * offset parameter, the request is redirected without it.
     * </div>
     * 
     * @param request servlet request
     * @param response servlet response
     * @param next for filtering
     * @throws IOException if there is a problem accessing the request/response
     * @throws ServletException if there is a problem accessing the request/response
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain next) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest)request;
        HttpServletResponse res = (HttpServletResponse)response;
        // The offset is kept in the session, so the check page is shown only once per session.
        HttpSession httpSession = Session.validateSession(req);
        String url = req.getRequestURI();
        String query = req.getQueryString();

        
        String paramTz = req.getParameter(tzAttribute);
        

        if (paramTz != null) {
            // NumberUtils.toInt gives 0 for a value that is not a number, so a bad value still
            // marks the offset as set.
            httpSession.setAttribute(tzAttribute, NumberUtils.toInt(paramTz));
        }
        
        if (httpSession.getAttribute(tzAttribute) == null ) {
            // The check page itself must pass through, otherwise the redirect would loop.
            if (url.indexOf("tzOffsetCheck.jsp") == -1) {
                if (query == null) {
                    query = "";
                } else {
                    query = "?" + query;
                }
                // The return URL is stored XML-escaped, e.g. /app/x?a=1&b=2 becomes
                // /app/x?a=1&amp;b=2.
                httpSession.setAttribute(refererAttribute, StringEscapeUtils.escapeXml(url + query));
                res.sendRedirect(req.getContextPath() + "/resources/includes/tzOffsetCheck.jsp");
                return;
            }
        }
        // Prefixing '&' matches tzOffset= either first or after '&' without matching names like
        // xtzOffset=.
        if (query != null && ("&" + query).indexOf("&" + tzAttribute + "=") != -1) {
            //make sure that the parameters don't contain the timezone offset.
            //parse and remove
            StringTokenizer st = new StringTokenizer(query, "&");
            StringBuffer params = new StringBuffer();
            while (st.hasMoreTokens()) {
                String pair = st.nextToken();
                String []pairs = pair.split("=");

                // Only the name part is compared. A pair without '=' is kept.
                if (pairs[0].equals(tzAttribute)) {
                    continue;
                }
                params.append(pair).append("&");
            }
            String newQuery = params.toString();
            // The trailing '&' is dropped. For example, a=1&tzOffset=-300 becomes ?a=1, and
            // tzOffset=-300 alone becomes no query at all.
            if (newQuery.length() > 0) {
                newQuery = "?" + newQuery.substring(0, newQuery.length()-1);
            }
            // The redirect to the cleaned URL means the offset parameter never reaches the target.
            res.sendRedirect(res.encodeRedirectURL(url + newQuery));
            return;
        }

        next.doFilter(request, response);
    }
    
    /**
     * <div class="wide">
     * No op.
     * </div>
     */
    @Override
    public void destroy() {
        //nothing
    }
    
 
}
