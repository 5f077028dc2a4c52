package com.kd.kineticSurvey.authentication;

import com.kd.arsHelpers.HelperContext;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.kineticSurvey.servlets.Session;
import com.remedy.arsys.api.ARException;
import com.remedy.arsys.api.ARServerUser;
import com.remedy.arsys.api.StatusInfo;
import com.remedy.arsys.api.Util;
import com.remedy.arsys.api.Value;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * This abstract class handles most of the heavy lifting to authenticate a user against AR-System.
 *
 */
public abstract class Authenticator implements AuthenticatorInterface {
	// constants.
	public static final String AUTH_TYPE_EXTERNAL = "External";
	public static final String AUTH_TYPE_DEFAULT = "Default";
	public static final String AUTH_TYPE_UNKNOWN = "Unknown";
	public static final String AUTH_TYPE_CONFIG = "Config";

	public static final String DEFAULT_ARS_CLASS = "com.kd.kineticSurvey.authentication.ARSDirectAuthentication";
	public static final String DEFAULT_CONFIG_CLASS = "com.kd.kineticSurvey.authentication.ConfigAuthentication";
	public static final String REQUEST_TYPE_HEADER = "X-Requested-With";
	public static final String XML_REQUEST_TYPE = "XMLHttpRequest";
	public static final String HTML_REQUEST_TYPE = "HTMLHttpRequest";
	public static Logger logger = null;
	// non-constants
	protected static String loggerID = "AUTH::";
	private UserContext userContext = null;
	private HttpServletRequest request = null;
	private HttpServletResponse response = null;

	private String logoutPage = "";
	private String requestType = HTML_REQUEST_TYPE; // basically default value of request type

	protected Authenticator() {
		// The logger is static but assigned by each constructor, so static use before any instance
		// exists sees null.
		logger = SurveyLogger.getLogger();
	}

	private static Properties properties = null;

	/**
	 * Loads the SSO properties file once and caches it; a missing or unreadable file is not
	 * cached, so later calls retry.
	 */
	public Properties getProperties() {
		if (properties != null) {
			return properties;
		}
		String fileName = RemedyHandler.SSO_ADAPTER_PROPERTIES;
		if (fileName != null && fileName.trim().length() > 0) {
			File propFile = new File(fileName);

			if (propFile.exists() && propFile.canRead()) {
				Properties props = new Properties();
				try (FileInputStream in = new FileInputStream(propFile)) {
					props.load(in);
				} catch (Exception e) {
					if (logger.isDebugEnabled()) {
						logger.debug("There was a problem finding/reading the SSO Properties file: " + e.getMessage());
					}
					// A failed load leaves the cache empty and returns null rather than throwing.
					properties = null;
					return null;
				}
				properties = props;
				return props;
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("There was a problem finding/reading the SSO Properties file: " + fileName);
				}
			}
		}
		return null;
	}

	/**
	 * This is called at the beginning of every portal call to ensure the user is correctly logged in.
	 * 
	 */
	public final void validate(String identifier) throws Exception {
		UserContext uc = getUserContext();
		// Throws unless the authenticator left an authenticated context with an AR context
		// attached.
		if (uc == null || uc.getArContext() == null || !uc.isAuthenticated()) {
			String error = "userContext was not setup correctly by authenticator class " + this.getClass().getName();
			logger.error("{" + identifier + "}:" + error);
			throw new Exception(error);
		}
	}

	/**
	 * Picks the class from the context's authentication type, defaulting to Default when the
	 * context or type is null or blank, then wires in the request, response and context.
	 */
	public final static Authenticator getAuthenticatorInstance(HttpServletRequest request, HttpServletResponse response, UserContext uc) throws Exception {
		String authType = AUTH_TYPE_DEFAULT;
		if (uc != null && uc.getAuthenticationType() != null && uc.getAuthenticationType().trim().length() > 0) {
			authType = uc.getAuthenticationType();
		}

		Class myClass = getMyClass(authType);
		Authenticator auth = (Authenticator) myClass.newInstance();
		auth.userContext = uc;
		auth.request = request;
		auth.response = response;
		// A non-blank X-Requested-With header replaces the HTML default, so "XMLHttpRequest"
		// selects the error-code paths.
		String requestType = request.getHeader(REQUEST_TYPE_HEADER);
		if (requestType != null && requestType.trim().length() > 0) {
			auth.requestType = requestType;
		}

		return auth;
	}

	public String getLogoutPage() {
		return logoutPage;
	}

	protected void setLogoutPage(String url) {
		logoutPage = url;
	}

	protected Cookie getCookie(String cookieName) {
		Cookie[] allCookies = getRequest().getCookies();
		if (allCookies != null) {
			for (int i = 0; i < allCookies.length; i++) {
				// Cookie names are matched ignoring case; the first match wins.
				if (allCookies[i].getName().equalsIgnoreCase(cookieName)) {
					return allCookies[i];
				}
			}
		}
		return null;
	}

	protected void doRedirect(String url) throws IOException {
		// encodeRedirectURL keeps the session id in the URL when cookies are unavailable.
		this.getResponse().sendRedirect(response.encodeRedirectURL(url));
	}

	/**
	 * Concatenates one text per status entry with no separator; numbers 59 and 623 both become
	 * "Authentication failed", 149 a missing user name message. Returns "" for null or empty
	 * lists. userName is not used.
	 */
	protected String buildLoginStatusMessage(StatusInfo[] siList, String userName) {
		String retVal = "";
		if (siList != null && siList.length > 0) {
			StringBuffer statusText = new StringBuffer();

			for (int i = 0; i < siList.length; i++) {
				StatusInfo si = siList[i];

				if (si.getMessageNum() == 59) {
					statusText.append("Authentication failed");
				} else if (si.getMessageNum() == 623) {
					statusText.append("Authentication failed");
				} else if (si.getMessageNum() == 149) {
					statusText.append("A user name must be supplied");
				} else {
					statusText.append(si.getMessageText());
				}
			}
			retVal = statusText.toString();
		}
		return retVal;
	}

	/**
	 * This method initializes a user session without a password, either by impersonating the user through a copy of
	 * the default admin context, or by a standard ARS login with the user name only. Subclasses can call it once they
	 * have established the user's identity by other means. Throws an exception if impersonation is configured but the
	 * default user is not an admin or the ARS and API versions are below 7.0.
	 */
	protected void intializeUserSession(String userName) throws Exception {
		UserContext uc = getUserContext();
		HelperContext helperContext = null;
		if (RemedyHandler.API_IMPERSONATE_USER) {

			// Impersonation needs API and server version 7 or above and an admin default user;
			// otherwise no session is created.
			if (RemedyHandler.getApiVersion() < 7 || RemedyHandler.isDefaultUserAdmin() == false || RemedyHandler.getServerVersionNbr() < 7) {
				String info = "API Version: " + RemedyHandler.getApiVersion() + " - Server Version: " + RemedyHandler.getServerVersionNbr() + " - User: " + RemedyHandler.getDefaultHelperContext().getUserName()
						+ " - is Admin?: " + RemedyHandler.isDefaultUserAdmin();
				throw new Exception("The default user must be an admin, and the ARS and API version must be 7.0 and above to use this function.  Info: " + info);
			}
			try {
				helperContext = new HelperContext(RemedyHandler.getDefaultHelperContext().getContextCopy());
				helperContext.setImpersonatedUser(userName);
				if (logger.isDebugEnabled()) {
					logger.debug(loggerID + " logged in [" + userName + "] using impersonatedUser (AR V7 and above.)");
				}
			} catch (ARException are) {
				handleLoginError(are, userName);
				throw are;
			}
		} else {
			// Without impersonation the user logs in with an empty password.
			ARServerUser context = new ARServerUser(userName, "", "", getServerName());
			context.setPort(getTcpPort());
			context.setClientType(34);

			// set the session client type; a failure here is only logged
			try {
				// Session configuration failure is only logged so the login still proceeds.
				Util.ARSetSessionConfiguration(context, 0x07, new Value(34));
			} catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug(loggerID + " Failed to set ARSetSessionConfiguration values.  Exception: " + e);
				}
			}

			helperContext = new HelperContext(context, getTcpPort(), getRpcPort());
			helperContext.login();
			if (logger.isDebugEnabled()) {
				logger.debug(loggerID + " logged in [" + userName + "] using standard ARS authentication");
			}
		}
		// The context is updated only after a login succeeded; any exception above leaves it
		// unchanged.
		uc.setAuthenticated(true);
		uc.setUserName(userName);
		uc.setArContext(helperContext);
		uc.setErrorMessage("");
	}

	/**
	 * Stop and force the user to change their password by redirecting to the password change template.
	 * 
	 * @param uc
	 * @param helperContext
	 * @throws Exception
	 */
	private void forcePasswordChange(UserContext uc, HelperContext helperContext) throws Exception {
		String errorMsg = "Expired Password";
		String username = helperContext.getUserName();
		logger.info(errorMsg);
		// The impersonation is cleared and the context is left unauthenticated, keeping only the
		// user name for the password change page.
		helperContext.setImpersonatedUser(null);
		uc.setArContext(null);
		uc.setAuthenticated(false);
		uc.setUserName(username);
		uc.setErrorMessage(errorMsg);
		uc.setInRedirect(true);

		StringBuilder url = new StringBuilder(getRequest().getContextPath());
		url.append("/DisplayPage?");

		// The originating page may name its own password change template; otherwise the fixed
		// "forcePasswordChange" value is used.
		String id = SurveyUtilities.lookupForcePasswordChangeTemplate(uc.getOriginatingPage());
		if (id != null) {
			url.append("srv");
			url.append("=");
			url.append(id);
		} else {
			url.append("srv");
			url.append("=");
			url.append("forcePasswordChange");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Redirecting user [" + uc.getUserName() + "] to force a password change: " + url);
		}

		// Stored in the session before redirecting so the template page sees the expired-password
		// state.
		HttpSession httpSession = Session.validateSession(request);
		httpSession.setAttribute("UserContext", uc);
		doRedirect(url.toString());

	}

	/**
	 * This performs the authentication with AR-System.
	 */
	protected void intializeUserSession(String userName, String password, String authenticationText) throws ARException {
		HelperContext helperContext = null;
		UserContext uc = getUserContext();
		try {
			if (RemedyHandler.usesImpersonatedUser()) {

				// The admin copy may be null when no default context exists.
				helperContext = new HelperContext(getAdminUser(), getTcpPort(), getRpcPort());
				helperContext.setClientType(34);

				// impersonate the user through the admin context
				helperContext.setImpersonatedUser(userName, password, authenticationText);
				// An error in the password check or its redirect ends the login unauthenticated.
				try {
					logger.info("Authenticator::initializeUserSession - checking if the user record requires a password change.");

					if (RemedyHandler.isForcePwdChange(helperContext.getUserName())) {
						forcePasswordChange(uc, helperContext);
						// Returns without marking the user authenticated, because
						// forcePasswordChange has already redirected.
						return;
					}
				} catch (Exception e) {
					if (logger.isDebugEnabled()) {
						logger.debug(e.getMessage());
					}
					uc.setErrorMessage("Authentication failed");
					uc.setAuthenticated(false);
					return;
				}

				if (logger.isDebugEnabled()) {
					logger.debug(loggerID + " logged in [" + userName + "] using impersonatedUser (AR V7 and above.)");
				}
			} else {
				ARServerUser context = new ARServerUser(userName, password, "", getServerName());
				context.setAuthentication(authenticationText);
				context.setPort(getTcpPort());
				context.setClientType(34);
				// set the session client type; a failure here is only logged
				try {
					Util.ARSetSessionConfiguration(context, 0x07, new Value(34));
				} catch (Exception e) {
					if (logger.isDebugEnabled()) {
						logger.debug(loggerID + " Failed to set ARSetSessionConfiguration values.  Exception: " + e);
					}
				}

				helperContext = new HelperContext(context, getTcpPort(), getRpcPort());
				helperContext.login();
				if (logger.isDebugEnabled()) {
					logger.debug(loggerID + " logged in [" + userName + "] using standard ARS authentication");
				}
			}

		} catch (ARException are) {
			// The error message is recorded on the context before the exception is rethrown to the
			// caller.
			handleLoginError(are, userName);
			throw are;
		}
		uc.setUserName(userName);
		uc.setArContext(helperContext);
		uc.setAuthenticated(true);
		uc.setErrorMessage("");
	}

	protected UserContext getUserContext() {
		return userContext;
	}

	protected int getTcpPort() {
		return RemedyHandler.DEFAULT_TCP;
	}

	protected HttpServletRequest getRequest() {
		return request;
	}

	protected HttpServletResponse getResponse() {
		return response;
	}

	protected String getServerName() {
		return RemedyHandler.DEFAULT_SERVER;
	}

	protected int getRpcPort() {
		return RemedyHandler.DEFAULT_RPC;
	}

	protected String getRequestType() {
		return this.requestType;
	}

	/**
	 * Returns a copy of the default admin context, or null if none is available.
	 * 
	 * @return ARServerUser
	 */
	protected ARServerUser getAdminUser() {
		try {
			HelperContext hc = RemedyHandler.getDefaultHelperContext();
			// A copy is returned so changes to it, such as impersonation, do not alter the shared
			// default context.
			if (hc != null && hc.getContext() != null) {
				return hc.getContextCopy();
			}
		} catch (Exception e) {
			logger.debug("There was an error generating a helperContext copy");
		}
		return null;
	}

	private void handleLoginError(ARException are, String userName) {
		getUserContext().setErrorMessage(buildLoginStatusMessage(are.getLastStatus(), userName));
		getUserContext().setAuthenticated(false);
		if (logger.isDebugEnabled()) {
			logger.debug(loggerID + " authentication failed because [" + getUserContext().getErrorMessage() + "].");
		}
	}

	private static final Class getMyClass(String authenticationType) throws ClassNotFoundException {
		String authClassName = DEFAULT_ARS_CLASS;
		// External loads the configured SSO adapter class and Config loads ConfigAuthentication;
		// every other type uses ARSDirectAuthentication.
		if (authenticationType.equalsIgnoreCase(AUTH_TYPE_EXTERNAL)) {
			authClassName = RemedyHandler.SSO_ADAPTER_CLASS;
		} else if (authenticationType.equalsIgnoreCase(AUTH_TYPE_CONFIG)) {
			authClassName = DEFAULT_CONFIG_CLASS;

		}
		try {
			return Class.forName(authClassName);
		} catch (ClassNotFoundException ce) {
			logger.debug(loggerID + " unable to load Class for SSO Adaptor [" + RemedyHandler.SSO_ADAPTER_CLASS + "]");
			throw ce;
		}
	}
}
