package com.kd.kineticSurvey.authentication;

import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.remedy.arsys.api.ARException;

/**
 * This is special Authenticator class used to log into the local configuration. The configured admin
 * user is accepted locally; otherwise, outside of initial startup, the login is checked against AR-System.
 *
 */
public class ConfigAuthentication extends ARSDirectAuthentication {
	public void authenticate(String userName, String password, String authString) throws ARException {
		UserContext userContext = this.getUserContext();
		// The local admin name and password are accepted without contacting AR-System; the name
		// gets a suffix marking it as local.
		if (userName.equals(RemedyHandler.CONFIG_ADMIN_USER) && password.equals(RemedyHandler.CONFIG_ADMIN_PWD)) {
			userContext.setAuthenticated(true);
			userContext.setUserName(userName + "(local configuration only)");
		} else if (RemedyHandler.INITIAL_STARTUP.equalsIgnoreCase("true")) {
			userContext.setErrorMessage("Configuration login incorrect.  Please try again.");
		} else {
			 super.authenticate(userName, password, authString);
			 // A user who logs in through AR-System is moved back to Default authentication.
			 if (userContext.isAuthenticated()) {
				userContext.setAuthenticationType(AUTH_TYPE_DEFAULT); // switch back to normal authentication
			 }
		}
	}
}
