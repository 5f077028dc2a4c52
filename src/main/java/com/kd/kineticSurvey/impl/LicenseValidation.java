/*
 * Checks product license keys read from Remedy configuration and caches each successful check for
 * a fixed interval. Each key is unescaped, decrypted with DES and split on "---" into fields:
 * type, site name, server, expiration, a count and application. validateLicenses is the
 * per-request entry point: it checks the named product, redirects to an error page on failure,
 * then runs the Manager check. The Manager check compares its site name with the one stored by an
 * earlier successful product check. The shared instance from getInstance holds the timestamps and
 * site name, so cached results carry across callers.
 */
package com.kd.kineticSurvey.impl;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class LicenseValidation
{
	/**
	 * Application names compared in validateLicenses; any other name skips both product checks and
	 * goes straight to the Manager check.
	 */
	public static String KINETIC_SURVEY = "Kinetic Survey";
	public static String KINETIC_REQUEST = "Kinetic Request";
	
	/**
	 * Logged just before the redirect when the matching product check fails.
	 */
	public static String SURVEY_ERROR_MESSAGE = "Kinetic Survey is not licensed. A new license must be issued. Please contact sales@company.example";
	public static String REQUEST_ERROR_MESSAGE = "Kinetic Request is not licensed. A new license must be issued. Please contact sales@company.example";
	/**
	 * Time of the last successful survey or request check, or of the last Manager attempt; null
	 * forces the next call to read and decrypt the key again.
	 */
	private Date lastManagerLicenseCheck = null, lastSurveyLicenseCheck = null, lastRequestLicenseCheck = null;
	/**
	 * Site name (field 1) from the last successful survey or request check; checkManagerLicenses
	 * requires the Manager key to carry the same value.
	 */
	private String licenseSiteName = null;
	
	private static LicenseValidation instance = null;
	
	/**
	 * Creates the instance lazily; synchronized so two concurrent first calls don't each build and
	 * return a separate instance.
	 */
	public static synchronized LicenseValidation getInstance()
	{
		if (instance == null)
			instance = new LicenseValidation();
		
		return instance;
	}
	
	public LicenseValidation()
	{
	}
	
	/**
	 * Builds the error page path under the web app context, e.g. context "/ks" gives
	 * "/ks/resources/surveyLicenseError.html".
	 */
	public String getSurveyLicenseWarningFile(HttpServletRequest request)
	{
		String contextPath = request.getContextPath();
		return contextPath + "/resources/surveyLicenseError.html";
	}
	
	public String getRequestLicenseWarningFile(HttpServletRequest request)
	{
		String contextPath = request.getContextPath();
		return contextPath + "/resources/requestLicenseError.html";
	}
	
	/*
	 * Inspects each character to convert escaped sequences in the license key
	 * back to the characters they represent.
	 */
	
	private String removeEscapeChars(String licenseKey){
		
		// Turns a backslash followed by r, n, t, f, b or 0 into that one control character; any
		// other backslash is kept unchanged. Example: the four characters a, backslash, n, b
		// become a, newline, b.
		String escapedKey = "";


		for (int i = 0; i < licenseKey.length() ; i++ ) {
	        char c = licenseKey.charAt(i);
	 
	        // The bounds test lets a trailing backslash fall through to the plain branch instead
	        // of reading past the end.
	        if ( c == '\\' && (i + 1) < licenseKey.length() && licenseKey.charAt(i+1) == 'r' ) { 
	            //If character is an escape character, append the corresponding unicode character
	        	escapedKey += '\r';
	        	i++; //increment the index to skip the next character in the iteration
	        }
	        else if ( c == '\\' && (i + 1) < licenseKey.length() && licenseKey.charAt(i+1) == 'n' ) {
	            escapedKey += '\n';
	        	i++;
	        }
	        else if ( c == '\\' && (i + 1) < licenseKey.length() && licenseKey.charAt(i+1) == 't' ) {
	        	escapedKey += '\t';
	        	i++;
	        }
	        else if ( c == '\\' && (i + 1) < licenseKey.length() && licenseKey.charAt(i+1) == 'f' ) {
	        	escapedKey += '\f';
	        	i++;
	        }
	        else if ( c == '\\' && (i + 1) < licenseKey.length() && licenseKey.charAt(i+1) == 'b' ) {
	        	escapedKey += '\b';
	        	i++;
	        }
	        else if ( c == '\\' && (i + 1) < licenseKey.length() && licenseKey.charAt(i+1) == '0' ) {
	        	escapedKey += '\0';
	        	i++;
	        }
	        else {
	        	//If not escape character append as is.
	        	escapedKey += c;
	        }
		}
		
		return escapedKey;
	}
	
	/**
	 * 
	 * @param remedyHandler
	 * @return - true if Kinetic Surveys is currently licensed
	 * @throws Exception
	 */
	public boolean validateSurvey(RemedyHandler remedyHandler)
		throws Exception
	{
		// Rechecks only when never checked or when more than 8640000 ms (2.4 hours) have passed
		// since the last success; otherwise it returns true at once. A failure leaves the
		// timestamp unset, so every call retries until one passes.
		Date now = new Date();
		Logger logger = SurveyLogger.getLogger();
		if (lastSurveyLicenseCheck == null || now.getTime() - lastSurveyLicenseCheck.getTime() > 8640000L) {
			
			
			String licenseKey = remedyHandler.getConfigurationValue("Survey License Key");
			// Escape sequences stored as literal text become real characters before decryption.
			licenseKey = removeEscapeChars(licenseKey);
			// A key of only whitespace fails without attempting decryption.
			if (licenseKey.trim().length() == 0)
			{
				logger.error("Kinetic Survey product has no license key");
				return false;
			}
			
			String decryptedValue = "";
			// Any decryption error is logged with the key and treated as unlicensed.
			try {
				StringEncrypter encrypter = new StringEncrypter("DES", "<LICENSE_PASSPHRASE>");
				decryptedValue = encrypter.decrypt(licenseKey);
			}
			catch (Exception e) {
				logger.error("Invalid License Key [" + licenseKey + "} is not a valid Kinetic Survey license");
				return false;
			}

			// The types unrestricted, item count and days count are judged by newLicenseCheck;
			// every other key must be of type Application.
			String values[] = decryptedValue.split("---");
			if (values[0].equalsIgnoreCase("unrestricted") || values[0].equalsIgnoreCase("item count") ||
					values[0].equalsIgnoreCase("days count")) {
				boolean checkResult = newLicenseCheck(licenseKey, remedyHandler, values, "KineticSurvey",logger);
				if (checkResult) {
					licenseSiteName = values[1];
					lastSurveyLicenseCheck = now;
					return true;
				}
				else {
					return false;
				}
				
			}
			
			// An Application key must name KineticSurvey, match the server, and either say
			// PRODUCTION or hold an expiry that has not passed.
			if (!values[0].equals("Application")) {
				logger.error("License Key [" + licenseKey + "} is not a valid Kinetic Survey license");
				return false;
			}

			if (!values[5].equals("KineticSurvey")) {
				logger.error("License Key [" + licenseKey + "} is not a valid Kinetic Survey license");
				return false;
			}

			// The default server name is upper-cased, but field 2 is compared case-sensitively, so
			// it must be stored in upper case.
			if (!values[2].equals(RemedyHandler.DEFAULT_SERVER.toUpperCase())) {
				logger.error("License Key [" + licenseKey + "} is not a valid Kinetic Survey license for the server [" + values[2] + "]");
				return false;
			}
			
			String expirationDate = values[3];
			if (!expirationDate.equals("PRODUCTION"))	{
			
				// Field 3 is read as milliseconds since the epoch; a non-numeric value throws
				// NumberFormatException out of the method.
				Date expDate = new Date(Long.parseLong(expirationDate));
			
				if (expDate.before(new Date())) {
					logger.error("The Kinetic Survey license key has expired [" + expDate + "]");
					return false;
				}
			}
			
			// Stores the site for the Manager check and starts the cache interval.
			licenseSiteName = values[1];
			lastSurveyLicenseCheck = now;
		}
		return true;
	}
	
	public boolean validateRequest(RemedyHandler remedyHandler)
		throws Exception
	{
		Date now = new Date();
		Logger logger = SurveyLogger.getLogger();
		// Same flow as validateSurvey, but it reads the Request License Key, expects
		// KineticRequest in field 5 and keeps its own timestamp. Both methods write
		// licenseSiteName, so whichever passed last sets it.
		if (lastRequestLicenseCheck == null || now.getTime() - lastRequestLicenseCheck.getTime() > 8640000L) {

			
			String licenseKey = remedyHandler.getConfigurationValue("Request License Key");
			licenseKey = removeEscapeChars(licenseKey);
			if (licenseKey.trim().length() == 0)
			{
				logger.error("Kinetic Request product has no license key");
				return false;
			}
			
			String decryptedValue = "";
			try {
				StringEncrypter encrypter = new StringEncrypter("DES", "<LICENSE_PASSPHRASE>");
				decryptedValue = encrypter.decrypt(licenseKey);
			}
			catch (Exception e) {
				logger.error("Invalid License Key [" + licenseKey + "} is not a valid Kinetic Request license");
				return false;
			}

			String values[] = decryptedValue.split("---");
			if (values[0].equalsIgnoreCase("unrestricted") || values[0].equalsIgnoreCase("item count") ||
					values[0].equalsIgnoreCase("days count")) {
				boolean checkResult = newLicenseCheck(licenseKey, remedyHandler, values, "KineticRequest",logger);
				if (checkResult) {
					licenseSiteName = values[1];
					lastRequestLicenseCheck = now;
					return true;
				}
				else {
					return false;
				}
				
			}
			
			if (!values[0].equals("Application")) {
				logger.error("License Key [" + licenseKey + "} is not a valid Kinetic Request license");
				return false;
			}

			if (!values[5].equals("KineticRequest")) {
				logger.error("License Key [" + licenseKey + "} is not a valid Kinetic Request license");
				return false;
			}

			if (!values[2].equals(RemedyHandler.DEFAULT_SERVER.toUpperCase())) {
				logger.error("License Key [" + licenseKey + "} is not a valid Kinetic Request license for the server [" + values[2] + "]");
				return false;
			}
			
			String expirationDate = values[3];
			if (!expirationDate.equals("PRODUCTION"))	{
			
				Date expDate = new Date(Long.parseLong(expirationDate));
			
				if (expDate.before(new Date())) {
					logger.error("The Kinetic Request license key has expired [" + expDate + "]");
					return false;
				}
			}
			
			licenseSiteName = values[1];
			lastRequestLicenseCheck = now;
		}
		return true;
		
	}
	
	/**
	 * Application and server must match for all three types, so unrestricted passes on those
	 * alone. Days count also needs field 3 to be an unexpired epoch time. Item count needs the
	 * product's licensed count to be no greater than field 4.
	 */
	private boolean newLicenseCheck(String licenseKey, RemedyHandler remedyHandler,String values[], String application, Logger logger)
		throws Exception {

		if (!values[5].equals(application)) {
			logger.error("License Key [" + licenseKey + "} is not a valid " + application + " license");
			return false;
		}

		if (!values[2].equals(RemedyHandler.DEFAULT_SERVER.toUpperCase())) {
			logger.error("License Key [" + licenseKey + "} is not a valid " + application + " license for the server [" + values[2] + "]");
			return false;
		}
		
		String expirationDate = values[3];
		if (values[0].equalsIgnoreCase("days count"))	{
		
			Date expDate = new Date(Long.parseLong(expirationDate));
		
			if (expDate.before(new Date())) {
				logger.error("The " + application + " license key has expired [" + expDate + "]");
				return false;
			}
		}
		if (values[0].equalsIgnoreCase("item count")) {
			int targetVal = Integer.parseInt(values[4]);
			// Starting at Integer.MAX_VALUE means an application other than the two below fails
			// unless field 4 is itself Integer.MAX_VALUE.
			int countVal = Integer.MAX_VALUE;
			
			if (application.equalsIgnoreCase("KineticSurvey")) 
				countVal = remedyHandler.getLicensedSurveyCount();
			if (application.equalsIgnoreCase("KineticRequest")) 
				countVal = remedyHandler.getLicensedRequestCount();
			
			// The limit is inclusive: with field 4 = 50, a count of 50 passes and 51 fails.
			if (countVal > targetVal) {
				logger.error("The " + application + " license key item count has been exceeded [" + targetVal + "]");
				return false;
			}
		
		}

		return true;
	}
	
	/**
	 * Reads the Manager key at most once per 8640000 ms and passes remedyHandler the licensed
	 * Manager count. That count is 0 for an empty key and -1 for a key that can't be decrypted or
	 * whose site doesn't match; otherwise it is field 4.
	 */
	private void checkManagerLicenses(RemedyHandler remedyHandler)
		throws Exception
	{
		Date now = new Date();
		Logger logger = SurveyLogger.getLogger();
		if (lastManagerLicenseCheck == null || now.getTime() - lastManagerLicenseCheck.getTime() > 8640000L)
		{
			// The timestamp is set before any checking, so even a failing key isn't re-read until
			// the interval passes or runManagerLicenseCheck clears it.
			lastManagerLicenseCheck = now;
			
			
			String licenseKey = remedyHandler.getConfigurationValue("Manager License Key");
			licenseKey = removeEscapeChars(licenseKey);
			// No trim here, so a key of only spaces goes on to decryption.
			if (licenseKey.length() == 0)
			{
				remedyHandler.applyManagerLicensedCount(0);
				return;
			}
			
			String decryptedValue = "";
			try {
				StringEncrypter encrypter = new StringEncrypter("DES", "<LICENSE_PASSPHRASE>");
				decryptedValue = encrypter.decrypt(licenseKey);
			}
			catch (Exception e) {
				logger.error("Invalid License Key [" + licenseKey + "} is not a valid Manager license.  Cannot Decrypt: " + e.getMessage());
				remedyHandler.applyManagerLicensedCount(-1);
				return;
			}
			
			String values[] = decryptedValue.split("---");
			// The type must begin with User; any other type is only logged, and the count applied
			// earlier stays as it was.
			if (!values[0].startsWith("User"))
			{
				logger.error("License Key [" + licenseKey + "} is not a valid Manager license.  License Type: " + values[0]);
				return;
			}

			// When no product check has succeeded yet, licenseSiteName is null, equals returns
			// false and the count becomes -1.
			if (!values[1].equals(licenseSiteName))
			{
				logger.error("Invalid License Key [" + licenseKey + "} is not a valid Manager license.  Site Name does not match.  Server Site:" + licenseSiteName + ", Mgr License Site: " + values[1]);
				remedyHandler.applyManagerLicensedCount(-1);
				return;
			}
			
			int managersUsed = remedyHandler.getManagerUserCount();
			int licensedUsers = Integer.parseInt(values[4]); 
			// Exceeding the count is only logged; the licensed number is still applied below.
			if (managersUsed > licensedUsers)
			{
				// TODO: figure out how to produce a user level error message here
				logger.error("Manager license use has been exceeded! [License Count=" + licensedUsers + " applied Managers=" + managersUsed +"]");
			}
			
			remedyHandler.applyManagerLicensedCount(licensedUsers);	
		}
		
	}

	/**
	 * When the product check fails, it redirects to that product's error page, which commits the
	 * response, and returns false. On success, or for an unrecognised name, it runs the Manager
	 * check and returns true.
	 */
	public boolean validateLicenses(RemedyHandler remedyHandler, HttpServletRequest request, HttpServletResponse response, String applicationName) throws Exception {
		Logger logger = SurveyLogger.getLogger();
		
		if (applicationName.equals(KINETIC_SURVEY)) {
			if (!validateSurvey(remedyHandler)) {
				logger.error(SURVEY_ERROR_MESSAGE);
				response.sendRedirect(getSurveyLicenseWarningFile(request));
				return false;
			}
		}else if(applicationName.equals(KINETIC_REQUEST)) {
			if (!validateRequest(remedyHandler)) {
				logger.error(REQUEST_ERROR_MESSAGE);
				response.sendRedirect(getRequestLicenseWarningFile(request));
				return false;
			}
		}
		
		checkManagerLicenses(remedyHandler);
		return true;
	}
	
	
	/**
	 * Forces an immediate Manager check. If no site name is known yet, it runs the survey check
	 * and then, if one is still missing, the request check to obtain it; clearing
	 * lastManagerLicenseCheck bypasses the interval.
	 */
	public void runManagerLicenseCheck(RemedyHandler remedyHandler)
		throws Exception
	{
		if (licenseSiteName == null) {
			validateSurvey(remedyHandler);
			if (licenseSiteName == null) {
				validateRequest(remedyHandler);
			}
		}
		
		lastManagerLicenseCheck = null; // force the server to check
		
		checkManagerLicenses(remedyHandler);
		
		SurveyLogger.getLogger().info("Manager license check completed");
	}
	
	/**
	 * Returns an empty string when decryption fails, which getLicenseValues splits into a single
	 * empty field.
	 */
	private String getDecryptedValue(String licenseKey) {
		String decryptedValue = "";
		
		try {
			licenseKey = removeEscapeChars(licenseKey);
			StringEncrypter encrypter = new StringEncrypter(
					"DES",
					"<LICENSE_PASSPHRASE>");
			decryptedValue = encrypter.decrypt(licenseKey);
		} catch (Exception e) {
			SurveyLogger.getLogger().error(
					"Invalid License Key [" + licenseKey
							+ "] is not a valid license");
		}
		
		return decryptedValue;
    }
	
	/**
	 * Null or empty input gives an empty array without any decryption attempt.
	 */
	public String[] getLicenseValues(String licenseKey){
		if (licenseKey != null && !licenseKey.equals("")) {
			String decryptedValue  = getDecryptedValue(licenseKey);
			return decryptedValue.split("---");
		}
		else {
			return new String[] {};
		}
	}

}
