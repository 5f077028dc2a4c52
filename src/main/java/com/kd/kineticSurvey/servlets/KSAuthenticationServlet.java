package com.kd.kineticSurvey.servlets;

import com.kd.kineticSurvey.authentication.Authenticator;
import com.kd.kineticSurvey.beans.CustomerSession;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.MessageHandler;
import com.kd.kineticSurvey.impl.RemedyHandler;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;

/***
 * KSAuthenticationServlet is the main interface for authentication.
 * It is also responsible for logging in, logging out and redirecting traffic.
 */
public class KSAuthenticationServlet extends KineticSurvlet {
	
	// Static default authenication adaptor instance
	public static Authenticator defaultDirectAdaptor = null;
	// Static external available single sign-on authentication adaptor instance
	public static Authenticator externalSSOAdaptor = null;
	private static String loggerID = "AUTH::";
			

	/* (non-Javadoc)
	 * @see com.kd.kineticSurvey.servlets.KineticSurvlet#processRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@SuppressWarnings("unchecked") 
	protected void processRequest(HttpServletRequest request, HttpServletResponse response){

		// Set up the variables used in logging and/or error handling
		CustomerSession customerSession = null;
		Map parameterMap = null;
		parameterMap = request.getParameterMap();

		HttpSession httpSession = Session.validateSession(request);
		UserContext userContext = null;
		if (httpSession.getAttribute("UserContext") != null)
			userContext = (UserContext)httpSession.getAttribute("UserContext");
		
		// Get needed request parameters from the parameter map
		String userName = request.getParameter("UserName");
		if (userName == null)
			userName = "";
		String password = request.getParameter("Password");
		String authentication = request.getParameter("Authentication");
		String originatingPage = StringEscapeUtils.unescapeXml(request.getParameter("originatingPage"));
		if (originatingPage != null) 
			if (originatingPage.indexOf("redirectURL") != -1) {
				// Only the text after "redirectURL=" is kept; e.g. "/ks/Page?redirectURL=/ks/Home"
				// becomes "/ks/Home".
				String[] items = originatingPage.split("redirectURL=");
				originatingPage = items[1];
			}			
		// Only a page of this application is gone back to after the log-in.
		if (originatingPage != null && originatingPage.length() > 0 && !isApplicationPage(request, originatingPage))
			originatingPage = null;
		String logoutURL = request.getParameter("logoutURL");
		String authenticationType = request.getParameter("authenticationType");
		// Create a remedy handler to use
		RemedyHandler remedyHandler = null;
		try {
			remedyHandler = new RemedyHandler();
			
			// Initialize if we are not in a configuration authentication
			if (!isConfigAuthentication(userContext)) {
				// A context in configuration mode skips initialization.
				remedyHandler.initialize(parameterMap);
			}

			// This will update/retrieve the customer session information
			customerSession = attachCustomerSession(request, remedyHandler);
			
			// Look to see if a logout was called and then handle this
			String logout = "";
			// The logout key is matched ignoring case, and any non-blank value logs out. logout
			// starts as "" so trim() cannot fail.
			Iterator iter = parameterMap.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String)iter.next();
				if (key != null) {
					if (key.equalsIgnoreCase("logout")) {
						// Get the request parameters, one should indicate that it is logout
						logout = request.getParameter(key);
						// break out
						break;
					}
				}
			}
			
			// If we are logging out, then we call the logout method, clearing the session and redirecting to the logout page
			if (logout.trim().length() > 0){
				logout(request, response, remedyHandler, userContext, logoutURL);
				return;
			}

			// Without a user context, an originating page is needed to create one
			if (userContext == null) {
				if (originatingPage == null) {
					logger.debug("Authentication called but user context not available, cannot complete.");
					if (customerSession != null && customerSession.getCurrentSurvey() != null)
						MessageHandler.sendMessage(getServletContext().getRequestDispatcher(defaultMessagePage), 
								request, response, MessageHandler.retrieveMessage(RemedyHandler.GENERIC_ERROR_MESSAGE, 
										customerSession.getLocale(), customerSession.getCurrentSurvey().getSurveyTemplateInstanceID(), customerSession.getRemedyHandler()));
					else
						MessageHandler.sendMessage(getServletContext().getRequestDispatcher(defaultMessagePage),
								request, response, MessageHandler.retrieveMessage(RemedyHandler.GENERIC_ERROR_MESSAGE, null, "", null));
					return;
				} else {
					// A new context is only created when there is an originating page to return
					// to.
					userContext = new UserContext();
					userContext.setUserName(userName);
				}
			}
			
			// Ensure we have our authentication type
			if (authenticationType != null && authenticationType.length() > 0){
				userContext.setAuthenticationType(authenticationType);
			}

			// Authenticate the user with the authenticator chosen for the user context
			if(logger.isDebugEnabled())logger.debug(loggerID + " authenticating [" + StringEscapeUtils.escapeXml(userName) + "] using KSAuthenticationServlet.");
			
			// The authenticator is picked from the user context, so the authentication type has to
			// be set on it first.
			Authenticator authenticator = Authenticator.getAuthenticatorInstance(request, response, userContext);
			authenticator.authenticate(userName, password, authentication);
			
			if(originatingPage != null && originatingPage.length() > 0){
				userContext.setOriginatingPage(originatingPage);
				request.setAttribute("customerSurvey", null);
			}
			
			// Attach the user context to the customer session
			if (customerSession != null)			
				customerSession.setUserContext(userContext);
			
			// The offset is read before the session is replaced below, then copied into the new
			// session.
			Integer tzOffsetI = (Integer)httpSession.getAttribute("tzOffset");
			int tzOffset = 0;
			if(tzOffsetI != null){
				tzOffset =  tzOffsetI.intValue();
			}

			if(userContext!=null && userContext.getArContext()!=null){
				userContext.getArContext().setTimezoneOffset(tzOffset);
			}

			// An authenticator that has already redirected (forced password change) left its context
			// in this session; a new session's cookie could no longer reach the browser.
			if (!response.isCommitted()) {
				httpSession.invalidate();
				httpSession = Session.validateSession(request);
			}
			// These must be set after the session is replaced, or they would be lost with the old
			// one.
			httpSession.setAttribute("tzOffset", tzOffset);
			httpSession.setAttribute("UserContext", userContext);
			
			String requestType = request.getHeader("X-Requested-With");
			if(requestType!=null && requestType.toLowerCase().indexOf("xmlhttprequest") != -1){
		
				if(userContext.isAuthenticated()){
					// Requests marked XMLHttpRequest get a status code instead of a redirect: 200
					// on success, 401 with X-Error-Message otherwise.
					response.sendError(HttpServletResponse.SC_OK);
				}else{
					response.setHeader("X-Error-Message", "Invalid credentials, try again.");
					response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				}
				
				return;
			}
			
			// Redirect to the originating page
			if(!response.isCommitted()){
				if(logger.isDebugEnabled())logger.debug(loggerID + " authentication complete, redirecting to: " + userContext.getOriginatingPage());
				response.sendRedirect(userContext.getOriginatingPage());
			}
			
		} catch (Exception e) {
			// Log our error
			logger.error(loggerID + " Authentication Servlet Failed: ",e);
			try{
				// The password is removed before the parameters go to the error page. The
				// request's map may refuse removal, and that failure is ignored.
				parameterMap.remove("Password");
			}catch(Exception e2){}
			sendToErrorPage(e, request, response, customerSession, parameterMap);
		}
	}
	
	/**
	 * Method returns true if the user context indicates configuration mode is in effect 
	 * @param userContext
	 * @return boolean true or false
	 */
	private boolean isConfigAuthentication(UserContext userContext) {
		boolean contextExists = false;
		boolean isConfig = false;
		if (userContext != null) {
			contextExists = true;
			// Assumes an existing context always has a non-null authentication type.
			isConfig = userContext.getAuthenticationType().equalsIgnoreCase("Config");
		}
		return contextExists && isConfig;
	}
	
	/**
	 * This method logs the user out through its authenticator and redirects to the logout page
	 * 	
	 * @param request
	 * @param response
	 * @param remedyHandler
	 * @param userContext
	 * @param logoutURL
	 * @throws Exception
	 */
	private void logout(HttpServletRequest request, HttpServletResponse response, RemedyHandler remedyHandler, UserContext userContext, String logoutURL) throws Exception{

		// The logout page is chosen in this order: the authenticator's page, then the context's
		// page, then the Referer. A non-blank logoutURL of this application overrides all of them.
		String logoutPage = "";
		
		if(userContext!=null) {
			if(logger.isDebugEnabled())logger.debug(loggerID + " logging out [" + userContext.getUserName() + "].");
			Authenticator auth = Authenticator.getAuthenticatorInstance(request, response, userContext);
			userContext.clearArContext();
			auth.logout();
			logoutPage = auth.getLogoutPage();
			if(logoutPage == null || logoutPage.trim().length() == 0)
				logoutPage = userContext.getLogoutPage();			
		}
		
		// The session is invalidated even when there was no user context.
		Session.invalidateSession(request);
		
		if ((logoutPage == null || logoutPage.trim().length() == 0) && (request.getHeader("referer") != null) && (request.getHeader("referer").length() > 0)) 
			logoutPage = request.getHeader("referer");
		
		if ((logoutURL != null) && (logoutURL.trim().length() > 0) && isApplicationPage(request, logoutURL))	
			logoutPage = logoutURL;
				
		response.sendRedirect(logoutPage);			
	}

	/**
	 * Returns true if the page is one of this application: a path under its context path, or a URL
	 * of the scheme, server and port the request came to, under its context path.
	 */
	private static boolean isApplicationPage(HttpServletRequest request, String page) {
		String requestURL = request.getRequestURL().toString();
		String context = request.getContextPath() + "/";
		String applicationURL = requestURL.substring(0, requestURL.length() - request.getRequestURI().length()) + context;
		return page.startsWith(applicationURL) || (page.startsWith(context) && !page.startsWith("//") && !page.startsWith("/\\"));
	}

}
