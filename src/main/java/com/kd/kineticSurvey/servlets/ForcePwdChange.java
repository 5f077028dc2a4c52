/*
 * Changes the logged-in user's password from a POST that carries the login name, the current
 * password, the new password and its confirmation. Each value is checked against the session's
 * UserContext before RemedyHandler.changeUserPwd is called. On success, a success message is
 * stored on the context and the user is redirected to the context's originating page. Any
 * exception, from a failed check or from the change call, is caught. Its message becomes the
 * context's error, and the user is sent back to the referer or to a forced-change DisplayPage URL.
 */
package com.kd.kineticSurvey.servlets;

import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A servlet for handling forced changes of passwords. 
 */
public class ForcePwdChange extends KineticSurvlet {

	/**
	 * Processes request.
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) {
		Map parameterMap = null;
		HttpSession httpSession = Session.validateSession(request);
		UserContext userContext = (UserContext)httpSession.getAttribute("UserContext");
		
		try {
			
			if (logger.isDebugEnabled())
				logger.debug("Request received to update a user password from Browser: "+ request.getHeader("User-Agent") +" at IP: "+SurveyUtilities.getRemoteAddr(request));
			
			parameterMap = request.getParameterMap();

			// Each parameter takes the first of its values when present, and null when absent.
			String paramARLogin = parameterMap.containsKey("arLogin")?((String[])parameterMap.get("arLogin"))[0]:null;
			String paramCPwd = parameterMap.containsKey("cPwd")?((String[])parameterMap.get("cPwd"))[0]:null;
			String paramNPwd = parameterMap.containsKey("nPwd")?((String[])parameterMap.get("nPwd"))[0]:null;
			String paramNPwdConfirm = parameterMap.containsKey("nPwdConfirm")?((String[])parameterMap.get("nPwdConfirm"))[0]:null;
			
			if (!(request.getMethod()).equalsIgnoreCase("POST"))
				throw new Exception("Invalid request method.");


			if ((userContext == null) || (userContext.getUserName() == null) || (userContext.getUserName().length() == 0)) 
				throw new Exception("Invalid request.");

			if ((paramARLogin == null) || (paramARLogin.trim().length() == 0))
				throw new Exception("Invalid user.");
			
			// The comparison ignores case, so a submitted "JSmith" passes for a session user
			// "jsmith".
			if (!userContext.getUserName().equalsIgnoreCase(paramARLogin)) 
				throw new Exception("Invalid user.");
			
			if ((paramNPwd == null) || (paramNPwd.trim().length() == 0))
				throw new Exception("Password cannot be blank.");

			if (paramCPwd.equals(paramNPwd))
				throw new Exception("Password cannot be the same as the current password.");
			
			if (!paramNPwd.equals(paramNPwdConfirm))
				throw new Exception("Password does not match the confirmation password.");
			
			// Reached only after every check passes; an exception thrown here takes the same catch
			// path as a failed check.
			RemedyHandler.changeUserPwd(userContext.getUserName(),paramCPwd, paramNPwd,paramNPwdConfirm);


			userContext.setSuccessMessage("Your password was successfully changed.  Please login with your new password.");
			// The context is stored back in the session so the next page can show the success
			// message.
			httpSession.setAttribute("UserContext", userContext);
			response.sendRedirect(response.encodeRedirectURL(userContext.getOriginatingPage()));

			
		} catch (Exception e) {

			logger.info(e.getMessage());
			
			// A fresh context is made when the session had none, so the error message still has
			// somewhere to go.
			if (userContext == null)
				userContext = new UserContext();
			userContext.setErrorMessage(e.getMessage());
			userContext.setInRedirect(true);
			httpSession.setAttribute("UserContext", userContext);
            
			// Form the URL for sending the user back to the forced change
			String refererUrl = null;
			if ((request.getHeader("referer") != null) && (request.getHeader("referer").length() > 0)) 
				refererUrl = request.getHeader("referer");
			
			// With no referer, the URL is built from the context path, for example
			// "/app/DisplayPage?srv=forcePasswordChange" when no template id is found for the
			// originating page.
			if (refererUrl == null) {
				StringBuilder url = new StringBuilder(request.getContextPath());
				url.append("/DisplayPage?");
				String id = SurveyUtilities.lookupForcePasswordChangeTemplate(userContext.getOriginatingPage());
				if (id != null) {
					url.append("srv="); 
					url.append(id);				
				} else {
					url.append("srv=forcePasswordChange");					
				}
                refererUrl = url.toString();
			}
			 


			if(logger.isDebugEnabled())
				logger.debug("Redirecting user [" + userContext.getUserName() + "] to force a password change: " + refererUrl);
			
			try {
				response.sendRedirect(response.encodeRedirectURL(refererUrl));
			} catch (Exception e2) {
				// If the redirect itself fails, the error page is shown with the request
				// parameters.
				sendToErrorPage(e2,request,response,null,parameterMap);
			}

		}
	}
}
