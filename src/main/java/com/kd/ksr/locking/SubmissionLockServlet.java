package com.kd.ksr.locking;

import com.kd.kineticSurvey.beans.CustomerSession;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.kineticSurvey.beans.Message;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.MessageHandler;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.servlets.KineticSurvlet;
import com.kd.kineticSurvey.servlets.Session;
import com.kd.ksr.profiling.Profiler;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.simple.JSONObject;

/**
 * Servlet used to lock/unlock submissions that require authentication.
 */
public class SubmissionLockServlet extends KineticSurvlet {
	
	/**
	 * Charset used both for the response encoding and for the Content-Length byte count, so the
	 * two always agree.
	 */
	private String encType = "UTF-8";
	
	private static final String PARAM_ACTION = "action";
	
	private static final String RM_OK_LOCKED = "Submission locked";
	private static final String RM_OK_UNLOCKED = "Submission unlocked";
	private static final String RM_OK_IS_LOCKED = "Submission is locked";
	private static final String RM_OK_IS_NOT_LOCKED = "Submission is not locked";
	private static final String RM_OK_IS_LOCKED_BY_ME = "Submission is locked by the current user";
	private static final String RM_OK_IS_NOT_LOCKED_BY_ME = "Submission is NOT locked by the current user";
	private static final String RM_E_ACTION_NOT_SUPPORTED = "Action is not supported";
	private static final String RM_E_TEMPLATE_AUTH_REQUIRED = "Submission locking is not supported unless the template requires authentication";
	private static final String RM_E_AUTH_REQUIRED = "Submission locking requires authentication";
	
	private static final String ACTION_LOCK = "lock";
	private static final String ACTION_UNLOCK = "unlock";
	private static final String ACTION_IS_LOCKED = "isLocked";
	private static final String ACTION_IS_LOCKED_BY_ME = "isLockedByMe";
	
	@Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response){
        Profiler.start("Submission Lock Servlet");
        // Set up all the classes and variables that are needed during processing
        CustomerSession customerSession = null;
        Map parameterMap = null;
        RemedyHandler remedyHandler = null;
        
        // allow for reporting back to the caller (i.e. the web browser) of any errors
        try{
            // go find a current session from the brower
            HttpSession httpSession = Session.validateSession(request);
            // the parameter map may need to be treated as being able to handle
            // multiple values for one parameter name...
            parameterMap = request.getParameterMap();
            // some logging can be really helpful, especially at debug level
            if (logger.isDebugEnabled()){
                logger.debug("Submission Lock received from Browser: " + request.getHeader("User-Agent"));
            }
            
            CustomerSurvey submission = null;
            // We need a handler for interfacing with Remedy, so initialize it
            remedyHandler = new RemedyHandler();
            remedyHandler.initialize(parameterMap);
            // Now find (or create) our session, something needed later when we actually do stuff
            customerSession = attachCustomerSession(request, remedyHandler);
            // Pick up the user context if the session has one
            UserContext userContext = (UserContext) httpSession.getAttribute("UserContext");
            if (userContext != null) {
                // User Context indicates someone is logged in, verify we can get ARContext
                if (userContext.getArContext() == null) {
                    // no Remedy tokens, so should not be considered authenticated
                    userContext.setAuthenticated(false);
                }
                // Extra logging concerning the current auth status
                if (logger.isDebugEnabled()){
                    if (userContext.getUserName() != null
                            && userContext.getUserName().trim().length() != 0){
                        logger.debug("Existing User Session retrieved, logged in user is [" + userContext.getUserName() + "].");
                    } else{
                        logger.debug("Existing User Session retrieved, user is not logged in.");
                    }
                }
                // Attach the current user context to the customer session, so it can be checked further on
                customerSession.setUserContext(userContext);
            }
            
            // Initialize the survey for either starting a new submission or retrieving an existing one
            submission = customerSession.initializeSurvey(parameterMap);
            
            // Pick up the user context from the customer session if we have none
            if (userContext == null) {
                userContext = customerSession.getUserContext();
            }
            
            // there are many things that can go wrong:
            
            // submission locking is not supported unless the template requires authentication
            if (!submission.isAuthenticationRequired()) {
                // Thrown before the user check, so a template without authentication is reported
                // the same way whether or not anyone is logged in.
                throw new LockException(RM_E_TEMPLATE_AUTH_REQUIRED);
            }
            
            // submission locking requires authentication
            if (!userContext.isAuthenticated()) {
                // The header and status are set before sendError so clients that ignore the error
                // body still see the reason; Profiler.stop runs here because this early return
                // skips the stop at the end of the method.
                response.setHeader("X-Error-Message",RM_E_AUTH_REQUIRED);
                response.setStatus(401);
                Profiler.stop("Submission Lock Servlet");
                response.sendError(401, RM_E_AUTH_REQUIRED);
                return;
            }
            
            // Set all the profiling attributes we are likely to want for this request
            // now that we have all the objects we need to retrieve such details
            Profiler.setAttribute("Template Name", submission.getSurveyTemplateName());
            Profiler.setAttribute("Template Id", submission.getSurveyTemplateInstanceID());

            // check template access unless the session already records it for this template
            if ( userContext != null &&
                    httpSession.getAttribute(submission.getSurveyTemplateInstanceID()) == null ){
                
                remedyHandler.checkAccessToTemplate( userContext, submission.getSurveyTemplateInstanceID() );
            }
            
            
            // Ask the customer session whether the current survey is valid
            boolean validSurvey = false;
            // Ensure the current survey is valid and available
            validSurvey = customerSession.validateCurrentSurvey(true);
            if ( validSurvey ){
                // If we are here then our survey is certainly valid
                if ( logger.isDebugEnabled() ){
                    logger.debug("{" + submission.getSurveyTemplateName() + "}: is valid");
                }
                // Lets attempt to perform the requested action
                performAction(request, response, submission);
            } else{
                // The current survey is no longer valid
                logger.debug("{" + submission.getSurveyTemplateName() + "}: is not valid.");
                
                // If we know who the user is then lets save them to the session
                if ( userContext != null && userContext.isAuthenticated() ){
                    httpSession.setAttribute("UserContext", userContext);
                }

                // We will let the user know with a message appropriate to the template/survey
                Message message = null;
                // Falls back to the message with no locale, template or handler when no current
                // survey is known.
                if ( customerSession != null && customerSession.getCurrentSurvey() != null ){
                    message = MessageHandler.retrieveMessage( RemedyHandler.REQUEST_CLOSED_MESSAGE,
                        customerSession.getLocale(),
                        customerSession.getCurrentSurvey().getSurveyTemplateInstanceID(),
                        customerSession.getRemedyHandler() );
                } else{
                    message = MessageHandler.retrieveMessage( RemedyHandler.REQUEST_CLOSED_MESSAGE,
                        null, "", null );
                }
                
                // Response code 500 in the body but HTTP status 200, so callers must read
                // responseCode rather than the status to detect the closed request.
                buildResponse(request,response,500,200,message.getMessageText());
            }
        } catch (LockException e){
            // Locking errors are reported back to the caller with their message
            logger.error("Submission Lock process request failed: ",e);
            try {
                // Lock failures use the same pattern: responseCode 500 with HTTP status 200.
                buildResponse(request,response,500,200,e.getMessage());
                }
            catch (Exception e2) {
                logger.error("Submission Lock process request failed to build a response: ",e2);
            }
        } catch(Throwable t){
            // Any other failure is reported back as a server error
            logger.error("Submission Lock process request failed: ",t);
            try {
                // Unexpected failures set both the body code and the HTTP status to 500; the
                // message may be null and is then written as "null".
                buildResponse(request,response,500,500,t.getMessage());
            }
            catch (Exception t2) {
                logger.error("Submission Lock process request failed to build a response: ",t2);
            }
        }
        // Reached on success and after caught errors, but not after the 401 return above.
        Profiler.stop("Submission Lock Servlet");
    }
	
	/**
	 * A missing or empty action is treated as lock; matching is case-insensitive, so "ISLOCKED"
	 * selects isLocked.
	 */
	private void performAction(HttpServletRequest request, HttpServletResponse response, CustomerSurvey submission) throws LockException, Exception {
        String action = request.getParameter(PARAM_ACTION);
        if (action == null || action.length() == 0) {
            action = ACTION_LOCK;
        }
        if (action.equalsIgnoreCase(ACTION_LOCK)) {
            submission.lockSubmission();
            buildResponse(request,response,200,200, RM_OK_LOCKED);
        }  else if (action.equalsIgnoreCase(ACTION_UNLOCK)) {
            submission.unlockSubmission();
            buildResponse(request,response,200,200, RM_OK_UNLOCKED);
        } else if (action.equalsIgnoreCase(ACTION_IS_LOCKED)) {
            boolean isLocked = submission.isSubmissionLocked();
            String msg = isLocked ? RM_OK_IS_LOCKED : RM_OK_IS_NOT_LOCKED;
            buildResponse(request,response,200,200, msg);
        } else if (action.equalsIgnoreCase(ACTION_IS_LOCKED_BY_ME)) {
            boolean isLockedByMe = submission.isSubmissionLockedByCurrentUser();
            String msg = isLockedByMe ? RM_OK_IS_LOCKED_BY_ME : RM_OK_IS_NOT_LOCKED_BY_ME;
            buildResponse(request,response,200,200, msg);
        } else {
            // Unknown actions get HTTP status 500, unlike the template and lock errors which use
            // 200.
            buildResponse(request,response,500,500, RM_E_ACTION_NOT_SUPPORTED);
        }
    }
	
	/**
	 * Writes the response as JSON or XML, depending on the Accept header.
	 * 
	 * @param request
	 * @param response
	 * @param responseCode The response code returned for the request
	 * @param statusCode The status code returned for the request
	 * @param message A message appropriate for returning a response
	 * @throws Exception
	 */
    private void buildResponse(HttpServletRequest request, HttpServletResponse response, int responseCode, int statusCode, String message) throws Exception {
        HashMap<String,Object> responseParameters = new HashMap<String,Object>();
        responseParameters.put("responseCode", new Integer(responseCode));
        responseParameters.put("responseMessage", message);
        String contentType = "application/xml";
        String acceptHeader = request.getHeader("Accept");
        // JSON when the Accept header names it, else XML; the header itself may be a weighted list
        if(acceptHeader!=null && acceptHeader.toLowerCase().contains("json")) {
            contentType = "application/json";
        }
        response.setCharacterEncoding(encType);
        response.setContentType(contentType);
        response.setStatus(statusCode);
        String responseString = "";
        if(contentType.toLowerCase().contains("json")) {
            responseString = buildResponseJSON(responseParameters);
        } else {
            responseString = buildResponseXML(responseParameters);
        }
        // Length is counted in encoded bytes, not characters, so multi-byte characters in the
        // message are sized correctly.
        response.setContentLength(responseString.getBytes(encType).length);
        PrintWriter output = response.getWriter();
        output.print(responseString);
    }
	
	private String buildResponseJSON(HashMap<String, Object> responseParameters) {
        JSONObject json = new JSONObject();
        Iterator parameters = responseParameters.keySet().iterator();
        while(parameters.hasNext()) {
            String parameterName = (String) parameters.next();
            // Every value is stringified, so the response code appears as "500", not the number
            // 500.
            json.put(parameterName, String.valueOf(responseParameters.get(parameterName)));
        }
        return json.toString();
    }
	
	private String buildResponseXML(HashMap<String, Object> responseParameters) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<?xml version=\"1.0\" encoding=\"");
        buffer.append(encType);
        buffer.append("\"?>");
        buffer.append("<submissionLock>");
        Iterator parameters = responseParameters.keySet().iterator();
        // HashMap iteration order is unspecified, so element order in the output is not fixed.
        while(parameters.hasNext()) {
            String parameterName = (String) parameters.next();
            buffer.append("<");
            buffer.append(parameterName);
            buffer.append(">");
            // escape markup characters so the message cannot break the document
            buffer.append(String.valueOf(responseParameters.get(parameterName))
                    .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            buffer.append("</");
            buffer.append(parameterName);
            buffer.append(">");
        }
        buffer.append("</submissionLock>");
        return buffer.toString();
    }

}
