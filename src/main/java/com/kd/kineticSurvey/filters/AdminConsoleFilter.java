package com.kd.kineticSurvey.filters;

import com.kd.arsHelpers.HelperContext;
import com.kd.kineticSurvey.authentication.Authenticator;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.kineticSurvey.servlets.Session;
import com.remedy.arsys.api.VerifyUserCriteria;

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
 * This filter is responsible for determining if access to the 
 * admin console resource should be allowed and can then enforce
 * any necessary authorization.
 * </div>
 */
public class AdminConsoleFilter implements Filter {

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

			// An unauthenticated user always goes through "Config" authentication. After a
			// successful authorizeSession, hasPermission is not checked on this request.
			if (!userContext.isAuthenticated()) {

				initAuthenticationType(userContext, request);

				// Perform Authentication
				Authenticator authenticator = Authenticator.getAuthenticatorInstance(request, response, userContext);

				boolean authorized = authenticator.authorizeSession();

				if (authorized == false) {

					// We have handled the response. Return.
					return;

				}

			} else if (!hasPermission(userContext)) {

				// The context is reset to Default so the permission handler does not treat it as a
				// Config login. It is not written back to the session on this path.
				userContext.setAuthenticationType("Default");
				userContext.setAuthenticationURL("");
				userContext.setOriginatingPage(SurveyUtilities.buildOriginalURL(request));
				userContext.setOriginatingPageShort(SurveyUtilities.buildOriginalURL(request, false));

				Authenticator.getAuthenticatorInstance(request, response, userContext)
						.handleIncorrectPermissions(credentialsMsg);

				return;
			}
		} catch (Exception e) {

			Logger logger = SurveyLogger.getLogger();

			logger.error("Console Filter Failed: ", e);

			// The exception message is sent both as a header and as the error body.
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
	 * Init only supports Config type - this is to allow admins to set this
	 * up prior to loading any forms with authentication.
	 * </div>
	 * 
	 * @param uc
	 *            The UserContext to store values
	 */
	private void initAuthenticationType(UserContext uc, HttpServletRequest request) {

		uc.setAuthenticationType("Config");
		uc.setOriginatingPage(SurveyUtilities.buildOriginalURL(request));
		uc.setOriginatingPageShort(SurveyUtilities.buildOriginalURL(request, false));
	}

	/**
	 * <div class="wide">
	 * Method to check if user is an AR Admin.
	 * </div>
	 * 
	 * @param uc
	 *            The UserContext object to use
	 */
	private boolean hasPermission(UserContext uc) {

		// Check for override. Config mode generally indicates an admin console
		// opportunity to operate.
		if (uc.getAuthenticationType() != null && uc.getAuthenticationType().equalsIgnoreCase("Config")
				&& uc.isAuthenticated()) {
			return true;
		}

		boolean hasPermission = false;

		try {
			VerifyUserCriteria vuc = new VerifyUserCriteria();
			// Only the admin flag is requested. isAdminUser is read after verifyUser has run.
			vuc.setPropertiesToRetrieve(VerifyUserCriteria.ADMIN_FLAG);

			HelperContext hc = uc.getArContext();
			hc.verifyUser(hc.getContext(), vuc);

			hasPermission = hc.isAdminUser();

		} catch (Exception e) {

			// Consume e - user doesn't have permission
		}

		return hasPermission;
	}

	private static String authRequiredMsg = "Authentication Required";

	private static String credentialsMsg = "This user does not have the required credentials for this resource";
}
