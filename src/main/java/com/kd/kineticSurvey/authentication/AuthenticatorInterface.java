package com.kd.kineticSurvey.authentication;

/**
 * This is the Interface used to handle various authentication requirements. A call to
 * validate should made before making any requests to the portal framework to ensure
 * proper authentication is taking place.
 *
 */
public interface AuthenticatorInterface {

	/**
	 * This method is used to determine if the user has a valid session. if they don't this method must
	 * handle redirecting/displaying a login page to attain one. If this method returns false, the user has
	 * been redirected and is being asked to log in. In such situation, no further processing should take place
	 * and context in this page should be terminated. All Authenticator derived classes must implement this.
	 */
	public boolean authorizeSession() throws Exception;
	/**
	 * This method is called after someone has logged in. This method is reposible for login by default.
	 * 
	 */
	public void authenticate(String userName, String password, String authenticationString) throws Exception;
	
	/**
	 * This method is called when a user is logging out of the system. Implementations can use it,
	 * for example, to let a third party SSO know to log out and then redirect back to the
	 * portal site's login page.
	 * 
	 * @throws Exception
	 */
	public void logout() throws Exception;
	
	/**
	 * This method gives the Authenticator class the opportunity to handle any redirection that
	 * needs to occur when the user has insufficient permissions. The standard Authenticators
	 * clear the AR context and either return a 403 error for XML requests or send the user
	 * back to the login page with the message.
	 * 
	 * @param arserror
	 * @throws Exception
	 */
	public void handleIncorrectPermissions(String arserror) throws Exception;

}
