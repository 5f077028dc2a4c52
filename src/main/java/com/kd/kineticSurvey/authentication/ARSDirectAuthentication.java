package com.kd.kineticSurvey.authentication;

import com.kd.arsHelpers.HelperContext;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.servlets.Session;
import com.remedy.arsys.api.ARException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This class is used to perform authentication directly against AR-System. As such it implements the defacto DEFAULT login
 * behavior.
 * 
 *
 */
public class ARSDirectAuthentication extends Authenticator {

	public static String DEFAULT_LOGIN_PAGE = "/login.jsp";
	public static String authRequiredMsg = "Authentication Required";

	protected ARSDirectAuthentication() {
	}

	public boolean authorizeSession() throws Exception {
		// XML requests get a 401 with the message in a header rather than a redirect, since an
		// asynchronous caller cannot follow a login page; false tells the caller to stop
		// processing.
		if (this.getRequestType().equalsIgnoreCase(XML_REQUEST_TYPE)) {
			getResponse().setHeader("X-Error-Message", authRequiredMsg);
			getResponse().sendError(HttpServletResponse.SC_UNAUTHORIZED, authRequiredMsg);
			return false;

		}
		// Cleared first so only the template branch leaves the context marked as redirecting.
		this.getUserContext().setInRedirect(false);
		String authenticationType = getUserContext().getAuthenticationType();
		String fullRedirectURL = "";

		// based on 'getAuthenticationType', do the appropriate work
		if (authenticationType == null || authenticationType.trim().length() == 0 || authenticationType.equalsIgnoreCase(AUTH_TYPE_DEFAULT)) {
			fullRedirectURL = getRequest().getContextPath() + DEFAULT_LOGIN_PAGE;
		} else if (authenticationType.equalsIgnoreCase(AUTH_TYPE_CONFIG)) {
			fullRedirectURL = getRequest().getContextPath() + DEFAULT_LOGIN_PAGE;
		} else if (authenticationType.equalsIgnoreCase("TEMPLATE")) { // authenticationType=TEMPLATE
			// The configured authentication URL is passed as the srv value of the display page;
			// setInRedirect(true) marks this path.
			fullRedirectURL = getRequest().getContextPath() + "/DisplayPage?srv=" + getUserContext().getAuthenticationURL();
			this.getUserContext().setInRedirect(true);
		} else {
			// Any type other than blank, Default, Config or TEMPLATE is a configuration error and
			// aborts the request.
			String error = "No valid authentication type given for ARSDirectAuthentication. Authentication Type = " + authenticationType;
			logger.error(error);
			throw new Exception(error);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("ARSDirectAuthentication redirecting to login page: " + fullRedirectURL);
		}
		// The user context is stored in the session before redirecting so the login page and the
		// later login post see the same context and its error message.
		HttpSession httpSession = Session.validateSession(getRequest());
		httpSession.setAttribute("UserContext", this.getUserContext());
		doRedirect(fullRedirectURL);
		// Always false: this authenticator never accepts a session here, it only sends the user to
		// log in.
		return false;
	}

	/**
	 * Login failures are swallowed here; the error text is already on the user context from
	 * handleLoginError, and the caller is expected to show the login page again.
	 */
	public void authenticate(String userName, String password, String authString) throws ARException {
		HelperContext helperContext = null;
		UserContext uc = getUserContext();
		// user has attempted to login. So try and initialize the session.
		try {
			intializeUserSession(userName, password, authString);
		} catch (ARException are) {
			if (logger.isDebugEnabled()) {
				logger.debug(loggerID + " redirecting back through process to show the error message to user at login page: [" + uc.getErrorMessage() + "].");
			}
		}
	}

	public void logout() throws Exception {
	}

	public void handleIncorrectPermissions(String message) throws Exception {
		// The AR context is dropped before either response, so the user must log in again.
		getUserContext().clearArContext();
		if (this.getRequestType().equalsIgnoreCase(XML_REQUEST_TYPE)) {
			getResponse().setHeader("X-Error-Message", message);
			getResponse().sendError(HttpServletResponse.SC_FORBIDDEN, message); // (Forbidden status 403)
		} else {
			getUserContext().setErrorMessage(message);
			// Non-XML requests go back through the login redirect, which shows the message set
			// just above.
			this.authorizeSession();
		}
	}
}
