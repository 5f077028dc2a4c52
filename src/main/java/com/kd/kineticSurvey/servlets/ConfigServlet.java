/*
 * Saves the web application's configuration properties from an admin form and sends the browser
 * back to the AdminConsole page. A request with configPage=edit, a GET, or a POST without
 * UpdateProperties only sets the session attributes that choose the console view and redirects. A
 * POST with UpdateProperties builds a new property set from the form fields and logs which keys
 * changed. It then re-encrypts or decrypts the three password properties for the submitted seed
 * and ENCRYPT_PASSWORD flag, overwrites the properties file, and asks CurrentProperties to reload
 * it. The outcome reaches the console as a success or error message on the session's UserContext.
 */
package com.kd.kineticSurvey.servlets;

import com.kd.kineticSurvey.beans.CurrentProperties;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.StringEncrypter;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.kineticSurvey.impl.SurveyUtilities;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ConfigServlet extends KineticSurvlet {
    /**
     * Path and File of the properties file, both set on each non-edit request before any GET or
     * POST handling; storeProperties writes to propertiesFile, so it must be set first.
     */
    private String propertiesFilePath = null;
    private java.io.File propertiesFile = null;
    /**
     * Prefix added to this servlet's log lines so they can be told apart from other servlets'
     * entries.
     */
    private static String loggerID = "CONFIG::";

    @Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) {

        logger = SurveyLogger.getLogger();

        if (logger.isDebugEnabled())
            logger.debug("Request received to do configuration from Browser: " + request.getHeader("User-Agent"));

        HttpSession httpSession = Session.validateSession(request);

        UserContext userContext = (UserContext) httpSession.getAttribute("UserContext");

        // The configPage parameter only selects the edit view here; any other value, or none, goes
        // on to the GET/POST handling.
        String configPage = request.getParameter("configPage");
        String newURL = "";

        try {
            if (configPage != null && configPage.equals("edit")){
                httpSession.setAttribute("configPage","edit");
                httpSession.setAttribute("curActive","web_properties");

                newURL = "AdminConsole";
                response.sendRedirect(newURL);

            } else {

                propertiesFilePath = RemedyHandler.getPropertiesFilePath();
                propertiesFile = new java.io.File(propertiesFilePath);
                if (logger.isDebugEnabled())
                    logger.debug(loggerID + " configuration invoked by [" + userContext.getUserName() + "].");

                // A GET never saves anything: it only redirects to the display view, and the POST
                // test below is false for it.
                if(request.getMethod().equalsIgnoreCase("get")){

                    try{

                        if (logger.isDebugEnabled()) {
                            logger.debug(loggerID + " ConfigServlet invoked through GET, POSTing instead.");
                        }

                        // forward back to remedy configuration console
                        httpSession.setAttribute("configPage","display");
                        httpSession.setAttribute("curActive","web_properties");

                        newURL = "AdminConsole";
                        response.sendRedirect(newURL);

                    } catch (Exception e){
                        logger.error(loggerID + " Config Servlet Get Failed: ", e);
                    }
                }

                if(request.getMethod().equalsIgnoreCase("post")){

                    Map params = request.getParameterMap();

                    // UpdateProperties marks a save from the form; a POST without it is treated
                    // like a GET and only redirected.
                    if(params.containsKey("UpdateProperties")){

                        // Get the submitted parameter names
                        Set keys = params.keySet();
                        Iterator it = keys.iterator();

                        Properties p = new Properties();

                        // Obtain properties from the form fields
                        while(it.hasNext()){
                            String key=(String) it.next();

                            // Filter out non-properties parameters
                            if(!key.equalsIgnoreCase("updateproperties") &&
                               !key.equalsIgnoreCase("encrypt_password_chk") &&
                               !key.equalsIgnoreCase("use_sso_for_consoles_chk") &&
                               !key.equalsIgnoreCase("kinetic_task_delay_chk") &&
                               !key.equalsIgnoreCase("kinetic_task_notify_owner_chk") &&
                               !key.equalsIgnoreCase("poller_sleep_delay_chk")){
                                String[] value = (String[])params.get(key);

                                // Only the first value of a repeated parameter is kept.
                                String valueString = value[0].toString();

                                p.setProperty(key, valueString);
                            }
                        }

                        // Check for changes to CONFIG_ADMIN_PWD, ENCRYPT_PASSWORD, ENCRYPTION_SEED
                        CurrentProperties cp = new CurrentProperties();
                        String origEncrypt = cp.getProperty("ENCRYPT_PASSWORD");
                        String origSeed = cp.getProperty("ENCRYPTION_SEED");
                        String origConfPwd = cp.getProperty("CONFIG_ADMIN_PWD");
                        String origDefPwd = cp.getProperty("DEFAULT_PWD");
                        String origAltPwd = cp.getProperty("ALTERNATE_PWD");

                        String encrypt = p.getProperty("ENCRYPT_PASSWORD");
                        String seed = p.getProperty("ENCRYPTION_SEED");
                        String confPwd = p.getProperty("CONFIG_ADMIN_PWD");
                        String defPwd = p.getProperty("DEFAULT_PWD");
                        String altPwd = p.getProperty("ALTERNATE_PWD");

                        // Needs to happen before passwords will be converted
                        logChanges(p, cp);

                        // Check CONFIG_ADMIN_PWD - If unchanged from current, use current to prevent decrypt/encrypt
                        String decryptedOrigConfPwd = decryptString(origConfPwd, origSeed);

                        // CONFIG_ADMIN_PWD is encrypted whatever ENCRYPT_PASSWORD says. If the
                        // form echoed back the stored value, the plain text found with the old
                        // seed is encrypted with the new seed instead of encrypting the old
                        // ciphertext again.
                        if(origConfPwd.equals(confPwd)) {
                            p.setProperty("CONFIG_ADMIN_PWD", encryptString(decryptedOrigConfPwd, seed));
                        } else {
                            p.setProperty("CONFIG_ADMIN_PWD", encryptString(confPwd, seed));
                        }

                        // DEFAULT_PWD
                        String decryptedOrigDefPwd = decryptString(origDefPwd, origSeed);

                        // An unchanged DEFAULT_PWD still holds whatever was stored, so its
                        // handling depends on the old flag. For example, with ENCRYPT_PASSWORD
                        // going from true to false and the ciphertext sent back untouched, the
                        // value decrypted with the old seed is saved as plain text. A changed
                        // value is plain text typed by the user and is encrypted only if the new
                        // flag is true.
                        if (origDefPwd.equals(defPwd)) {
                            if(origEncrypt.equalsIgnoreCase("true")) {
                                if(encrypt.equalsIgnoreCase("true")) {
                                    p.setProperty("DEFAULT_PWD", encryptString(decryptedOrigDefPwd, seed));
                                } else {
                                    p.setProperty("DEFAULT_PWD", decryptedOrigDefPwd);
                                }
                            } else {
                                if(encrypt.equalsIgnoreCase("true")) {
                                    p.setProperty("DEFAULT_PWD", encryptString(defPwd, seed));
                                } else {
                                    p.setProperty("DEFAULT_PWD", defPwd);
                                }
                            }
                        } else {
                            if(encrypt.equalsIgnoreCase("true")) {
                                p.setProperty("DEFAULT_PWD", encryptString(defPwd, seed));
                            } else {
                                p.setProperty("DEFAULT_PWD", defPwd);
                            }
                        }

                        // ALTERNATE_PWD
                        String decryptedOrigAltPwd = decryptString(origAltPwd, origSeed);

                        if (origAltPwd.equals(altPwd)) {
                            if(origEncrypt.equalsIgnoreCase("true")) {
                                if(encrypt.equalsIgnoreCase("true")) {
                                    p.setProperty("ALTERNATE_PWD", encryptString(decryptedOrigAltPwd, seed));
                                } else {
                                    p.setProperty("ALTERNATE_PWD", decryptedOrigAltPwd);
                                }
                            } else {
                                if(encrypt.equalsIgnoreCase("true")) {
                                    p.setProperty("ALTERNATE_PWD", encryptString(altPwd, seed));
                                } else {
                                    p.setProperty("ALTERNATE_PWD", altPwd);
                                }
                            }
                        } else {
                            if(encrypt.equalsIgnoreCase("true")) {
                                p.setProperty("ALTERNATE_PWD", encryptString(altPwd, seed));
                            } else {
                                p.setProperty("ALTERNATE_PWD", altPwd);
                            }
                        }

                        // Attempt to store the properties, the result is a boolean
                        if(propertiesFile.canWrite()){

                            try{

                                // Begin writing of updated properties to file
                                if(storeProperties(p)){

                                    // The file is already written at this point; a failed refresh
                                    // still reports the save, and the message points at the Remedy
                                    // server and web user settings.
                                    if(cp.refreshProperties(loggerID)){
                                        // After a successful refresh the session user's server is
                                        // set to RemedyHandler.DEFAULT_SERVER.
                                        userContext.setArServer(RemedyHandler.DEFAULT_SERVER);
                                        userContext.setSuccessMessage("Properties were saved and refreshed.");
                                        logger.info(loggerID + " properties were saved and refreshed.");
                                    } else {
                                        userContext.setErrorMessage("Properties were saved, but could not be refreshed." +
                                                                    "<br/>Check your Remedy server and web user settings.");
                                        logger.info(loggerID + " properties were saved but not refreshed.");
                                    }

                                    httpSession.setAttribute("configPage","display");
                                    httpSession.setAttribute("curActive","web_properties");

                                    // Store it so it can be displayed
                                    httpSession.setAttribute("UserContext", userContext);

                                    response.sendRedirect("AdminConsole");
                                } else {
                                    // Error writing properties file
                                    userContext.setErrorMessage("Properties could not be saved.");
                                    logger.info(loggerID + " properties were not saved or refreshed.");

                                    // A failed write returns to the edit view rather than the
                                    // display view, with the error message set.
                                    httpSession.setAttribute("configPage","edit");
                                    httpSession.setAttribute("curActive","web_properties");

                                    response.sendRedirect("AdminConsole");
                                }

                            } catch (Exception e){
                                // Error writing the properties
                                logger.error(loggerID + " Write Properties Failed: ", e);

                                // The exception's text is placed into the message, which uses an
                                // HTML line break, so it is meant for an HTML page.
                                userContext.setErrorMessage("There was a problem storing the properties:" +
                                                            "<br/>" + e);
                                try{

                                    httpSession.setAttribute("configPage","display");
                                    httpSession.setAttribute("curActive","web_properties");

                                    response.sendRedirect("AdminConsole");

                                } catch (Exception re){
                                    logger.error(loggerID + " Redirect Failed: ", re);
                                }
                            }
                        } else {
                            logger.info(loggerID + " file [" + propertiesFilePath + "] is not writeable.");
                            userContext.setErrorMessage("Properties could not be saved: the file is not writeable.");
                            httpSession.setAttribute("configPage","edit");
                            httpSession.setAttribute("curActive","web_properties");
                            response.sendRedirect("AdminConsole");
                        }
                    } else {
                        try{

                            httpSession.setAttribute("configPage","display");
                            httpSession.setAttribute("curActive","web_properties");

                            response.sendRedirect("AdminConsole");

                        } catch (Exception e){
                            logger.error(loggerID + " Redirect Failed: ", e);
                        }
                    }
                }
            }
        } catch (Exception e){
            // Any exception not handled above, including redirect failures in the edit and
            // unwritable-file branches, ends on the shared error page.
            sendToErrorPage(e, request, response, "", null);
        }
    }


    /**
     * Replaces the whole file with the given properties, adding the comment line that
     * Properties.store writes. Returns true only if the write and close both finish, and false
     * after logging on any exception.
     */
    private boolean storeProperties(Properties properties) {
        boolean retVal = false;
        try {
            java.io.FileOutputStream fos = new java.io.FileOutputStream(propertiesFile);
            properties.store(fos, "Properties saved: ");
            fos.close();
            retVal = true;
        }
        catch (Exception e) {
            logger.error("Failed saving the properties file: " + propertiesFile.getAbsolutePath(), e);
        }
        return retVal;
    }

    /**
     * Treats text as encrypted when a trial decryption with this encrypter succeeds; any plain
     * value that happens to decrypt without error is also reported as encrypted. Only
     * EncryptionException and IllegalArgumentException are caught, so other exceptions reach the
     * caller.
     */
    private boolean isEncrypted(StringEncrypter encrypter, String text){
        boolean retVal = false;
        try {
            encrypter.decrypt(text);
            retVal = true;
        } catch (StringEncrypter.EncryptionException e) {
            retVal = false;
        } catch (IllegalArgumentException iae ) {
            retVal = false;
        }
        return retVal;
    }

    /**
     * Returns the text encrypted with DESede under the seed plus SurveyUtilities.ENCRYPTION_SALT.
     * It returns the input unchanged if the encrypter cannot be built, if the text already
     * decrypts under that key, or if encryption fails.
     */
    private String encryptString(String text, String seed){

        // An empty value is replaced by the literal "NULL", which is then encrypted like any other
        // value.
        if ( text.equals("") || text.length() == 0 ) {
            text = "NULL";
        }
        String newString = text;
        StringEncrypter encrypter = null;

        // Define the local encyrption seed.  In addition, add the encryption
        // seed that is passed in.
        try{
            encrypter = new StringEncrypter("DESede", 
                        seed + SurveyUtilities.ENCRYPTION_SALT);
        }
        catch(StringEncrypter.EncryptionException e) {
            return text;
        }
        // Skipping text that already decrypts keeps a value from being encrypted twice when it is
        // sent through this method again.
        if ( isEncrypted(encrypter, text) ) {
            // Do not encrypt
        } else {
            try {
                newString = encrypter.encrypt(text);
            } catch ( IllegalArgumentException ie ) {
                newString = text;
            } catch ( StringEncrypter.EncryptionException ee ) {
                newString = text;
            }
        }
        return newString;
    }

    /**
     * Mirror of encryptString: it decrypts with DESede under the seed plus salt only when the text
     * decrypts without error, and otherwise returns the text as given. Plain-text passwords pass
     * through unchanged.
     */
    private String decryptString(String text, String seed){

        if ( text.equals("") || text.length() == 0 ) {
            text = "NULL";
        }
        String newString = text;
        StringEncrypter encrypter = null;

        // Define the local encyrption seed.  In addition, add the encryption
        // seed that is passed in.
        try{
            encrypter = new StringEncrypter("DESede", 
                        seed + SurveyUtilities.ENCRYPTION_SALT);
        }
        catch(StringEncrypter.EncryptionException e) {
            return text;
        }
        if ( isEncrypted(encrypter, text) ) {
            try {
                newString = encrypter.decrypt(text);
            } catch (IllegalArgumentException ie ) {
                newString = text;
            } catch (StringEncrypter.EncryptionException ee ) {
                newString = text;
            }
        } else {
            // Do not decrypt
        }
        return newString;
    }

    /**
     * Logs the name of each submitted property whose value differs, by String.equals, from the
     * value currently loaded; values themselves are never logged, so passwords stay out of the
     * log.
     */
    private void logChanges(Properties newProps, CurrentProperties oldProps) {
        Enumeration e = newProps.keys();
        String thisProperty = "";
        String thisValue = "";

        while (e.hasMoreElements()) {
            thisProperty = (String)e.nextElement();

            thisValue = newProps.getProperty(thisProperty);

            if (!thisValue.equals(oldProps.getProperty(thisProperty))) {
                logger.info(loggerID + " [" + thisProperty + "] has been changed.");
            }

        }

    }


}
