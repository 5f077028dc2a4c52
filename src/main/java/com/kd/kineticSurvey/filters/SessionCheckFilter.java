package com.kd.kineticSurvey.filters;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.authentication.Authenticator;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.kineticSurvey.servlets.Session;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * <div class="wide">
 * This servlet filter should only be used in sections of web applications
 * where users must have a valid session. If the user is not authenticated
 * it determines whether authentication is required and, if so, enforces it.
 * </div>
 */
public class SessionCheckFilter implements Filter {

	private FilterConfig filterConfig = null;

	public void init(FilterConfig filterConfig) throws ServletException {

		this.filterConfig = filterConfig;
	}

	public void destroy() {

		this.filterConfig = null;
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {

		// Before init or after destroy, the request ends here without running the chain or writing
		// a response.
		if (filterConfig == null) {
			return;
		}

		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;

		HttpSession httpSession = Session.validateSession(request);

		// Get the user context
		UserContext userContext = null;
		userContext = (UserContext) httpSession.getAttribute("UserContext");

		if (userContext == null) {

			userContext = new UserContext();

		}

		try {

			// An authenticated user passes straight through. No template or permission check is
			// made.
			if (!userContext.isAuthenticated()) {

				boolean authRequired = initAuthenticationType(userContext, request);

				// When the template does not require authentication, an anonymous user continues
				// with a fresh, unauthenticated context that is still stored in the session.
				if (authRequired) {

					// Perform Authentication
					Authenticator authenticator = Authenticator.getAuthenticatorInstance(request, response, userContext);

					boolean authorized = authenticator.authorizeSession();

					if (authorized == false) {

						// We have handled the response. Return.
						return;

					}
				}
			}

		} catch (Exception e) {

			Logger logger = SurveyLogger.getLogger();

			logger.error("Session Check Filter Failed: ", e);

			response.setHeader("X-Error-Message", e.getMessage());
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());

			return;
		}

		// Set the user context back into the session
		httpSession.setAttribute("UserContext", userContext);

		// Continue with the filter chain and cause the servlet we are
		// acting as filter for to be executed.
		chain.doFilter(request, response);
	}

	/**
	 * <div class="wide">
	 * Initializes the authentication details from the request supplied.
	 * If the request has auth=forced, authentication is required. Otherwise
	 * the survey template named by the srv parameter decides whether
	 * authentication is required and which type and URL to use.
	 * </div>
	 * 
	 * @param uc
	 *            The UserContext to store values
	 * @param request
	 *            The Request object to inspect
	 * @return True if authentication is required
	 * @throws Exception
	 */
	private boolean initAuthenticationType(UserContext uc, HttpServletRequest request) throws Exception {

		// Check if authentication has been manually set
		String forcedAuth = request.getParameter("auth");
		// auth=forced returns before the template is read. The context's type, URL and originating
		// page are left as they were.
		if (forcedAuth != null && forcedAuth.equalsIgnoreCase("forced")) {
			return true;
		}

		// Otherwise the survey template decides authentication and the type

		ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext().getContextCopy());

		// The template is looked up with the default helper context, not the user's, because the
		// user is not authenticated at this point.
		String srv = request.getParameter("srv");
		String[] fieldList = { AUTH_REQUIRED_FIELD, AUTH_TYPE_FIELD, AUTH_URL_FIELD };
		// Double any quotes so the value stays inside the qualification string
		String escapedSrv = String.valueOf(srv).replace("\"", "\"\"");
		SimpleEntry template = helper.getFirstSimpleEntry("KS_SRV_SurveyTemplate", "'179' = \"" + escapedSrv + "\"",
				fieldList);
		// No such template (or no srv): an entry without values, so the defaults below apply
		if (template == null) {
			template = new SimpleEntry();
		}

		// A missing or blank type falls back to "Default".
		String authType = "Default";
		String entryAuthType = template.getEntryFieldValue(AUTH_TYPE_FIELD);
		if (entryAuthType != null && entryAuthType.trim().length() > 0) {
			authType = entryAuthType;
		}

		String authUrl = "";
		String entryAuthUrl = template.getEntryFieldValue(AUTH_URL_FIELD);
		if (entryAuthUrl != null) {
			authUrl = entryAuthUrl;
		}

		uc.setAuthenticationType(authType);
		uc.setAuthenticationURL(authUrl);
		uc.setOriginatingPage(SurveyUtilities.buildOriginalURL(request));
		uc.setOriginatingPageShort(SurveyUtilities.buildOriginalURL(request, false));

		// Any non-blank value in the required field means authentication is required, whatever the
		// text is.
		if (template.getEntryFieldValue(AUTH_REQUIRED_FIELD) != null
				&& template.getEntryFieldValue(AUTH_REQUIRED_FIELD).trim().length() > 0) {
			return true;
		}

		return false; // not required

	}

	private static String authRequiredMsg = "Authentication Required";

	private static String credentialsMsg = "This user does not have the required credentials for this resource";

	// SRV Definitions
	private static String AUTH_REQUIRED_FIELD = "700003001";
	private static String AUTH_TYPE_FIELD = "700003000";
	private static String AUTH_URL_FIELD = "700003002";

}
