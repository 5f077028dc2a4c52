/*
 * Holds one user's state: the AR helper context, the authentication flag, status messages, the
 * originating and logout pages, and redirect details. Most String setters ignore null, so those
 * fields keep their "" default or their last value. Error and success messages exclude each other,
 * because setting one clears the other. clearArContext logs out and resets the login-related
 * fields, while the page, URL, session and server fields survive it.
 */
package com.kd.kineticSurvey.beans;

import com.kd.arsHelpers.HelperContext;
import com.kd.kineticSurvey.impl.RemedyHandler;

public class UserContext {

	private String userName = "";
	private String customerSessionInstanceID = "";
	private String originatingPage = "";
	private String originatingPageShort = "";
	private String successMessage = "";
	private String errorMessage = "";
	private boolean authenticated = false;
	private HelperContext arContext = null;
	/**
	 * Starts as the handler's default server and is replaced by the context's server name whenever
	 * setArContext receives a non-null context.
	 */
	private String arServer = RemedyHandler.DEFAULT_SERVER;
	private String logoutPage = "";
	
	private String authenticationType = "";
	private String authenticationURL = "";
	private String fullRedirectURL = "";
	private boolean inRedirect = false;
	
	/*
	 * Logs out the AR context (unless it is an impersonated user) and resets the authentication state.
	 */
	public void clearArContext() {
		// With no context, nothing is reset, so the authentication flag and messages keep their
		// values.
		if (this.getArContext() != null) {
			// Only logout if not impersonated user
			if (this.arContext.getImpersonatedUser() == null) {
				this.arContext.logout();
			}
			
			// arServer, the originating pages, authentication type and URL, fullRedirectURL and
			// logoutPage are not reset here.
			this.arContext = null;
	        this.setAuthenticated(false);
	        this.setUserName("");
	        this.setErrorMessage("");
	        this.setSuccessMessage("");
	        this.setInRedirect(false);
		}

	}

	public HelperContext getArContext() {
		return arContext;
	}

	public void setArContext(HelperContext arContext) {
		// A null context is ignored, so this cannot clear the context; clearArContext does that.
		if (arContext != null) {
			this.arContext = arContext;
			this.setArServer(arContext.getServerName());
		}
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		// A null message leaves both messages unchanged, while any non-null value, including "",
		// clears the success message.
		if (errorMessage != null) {
			this.errorMessage = errorMessage;
			this.successMessage = "";
		}

	}

	public String getOriginatingPage() {
		return originatingPage;
	}

	public void setOriginatingPage(String originatingPage) {
		if (originatingPage != null) {
		  this.originatingPage = originatingPage;
		}
	}

	public String getCustomerSessionInstanceID() {
		return customerSessionInstanceID;
	}

	public void setCustomerSessionInstanceID(String customerSessionID) {
		if (customerSessionID != null) {
		  this.customerSessionInstanceID = customerSessionID;
		}
	}

	public String getSuccessMessage() {
		return successMessage;
	}

	/**
	 * Resets error message. 
	 */
	public void setSuccessMessage(String successMessage) {
		if (successMessage != null) {
		  this.successMessage = successMessage;
		  this.errorMessage = "";
		}
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		if (userName != null) {
		  this.userName = userName;
		}
	}

	public String getAuthenticationType() {
		return authenticationType;
	}

	public void setAuthenticationType(String authenticationType) {
		if (authenticationType != null) {
		  this.authenticationType = authenticationType;
		}
	}
	
	public String getAuthenticationURL() {
		return this.authenticationURL;
	}

	public void setAuthenticationURL(String authenticationURL) {
		if (authenticationURL != null) {
			this.authenticationURL = authenticationURL;
		}
	}

	public String getFullRedirectURL() {
		return  fullRedirectURL;
	}
	
	/**
	 * Unlike most setters here, this accepts null and stores it as given.
	 */
	public void setFullRedirectURL(String value) {
		fullRedirectURL = value;
	}

	public boolean isInRedirect() {
		return inRedirect;
	}

	public void setInRedirect(boolean inRedirect) {
		this.inRedirect = inRedirect;
	}

	public String getArServer() {
		return arServer;
	}

	public void setArServer(String server) {
		this.arServer = server;
	}

	public String getOriginatingPageShort() {
		return originatingPageShort;
	}

	public void setOriginatingPageShort(String originPage) {
		if (originPage != null) {
		  this.originatingPageShort = originPage;
		}
	}

	public String getLogoutPage() {
		return logoutPage;
	}

	public void setLogoutPage(String logoutPage) {
		if (logoutPage != null) {
		  this.logoutPage = logoutPage;
		}
	}

}
