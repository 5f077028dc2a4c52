/*
 * Handles survey page submissions. processRequest reads the template, page, session and
 * survey-request ids, merges custom query parameters, builds a RemedyHandler and CustomerSession,
 * and attaches the session's UserContext. It then initializes the survey, authenticates when the
 * template requires it and enforces submission locks on lockable templates. Answers are collected
 * by buildAnswersString and length-checked by validateAnswers before the survey's own validation.
 * Valid answers are submitted and redirected to the next page; invalid ones are saved and sent
 * back through the error page with a cache-check cookie; any Throwable is logged and routed to the
 * error page.
 */
package com.kd.kineticSurvey.servlets;

import com.kd.kineticSurvey.authentication.Authenticator;
import com.kd.kineticSurvey.beans.CustomerSession;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.ParameterHandler;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.ksr.beans.Page;
import com.kd.ksr.beans.Template;
import com.kd.ksr.cache.TemplateCache;
import com.kd.ksr.locking.SubmissionLock;
import com.kd.ksr.profiling.Profiler;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet implementation class for Servlet: SubmitPage
 */
public class SubmitPage extends KineticSurvlet
{

    /**
     * The redirect URL is built from the survey instance id plus the merged custom parameters.
     * encodeRedirectURL may append the session id when cookies are not in use.
     */
    private void sendToNextPage(HttpServletResponse response, CustomerSurvey customerSurvey, Map<String, List<String>> customQueryParameters) throws Exception
    {
        String pageUrl = ParameterHandler.buildDisplayPageRedirectionUrl(customerSurvey.getCustomerSurveyInstanceID(), customQueryParameters);
        response.sendRedirect(response.encodeRedirectURL(pageUrl));
    }

    /**
     * Each request parameter prefixed SRVQSTN_ whose suffix is not a transient question is
     * appended as name=value<#NEXT#>, but only non-blank values go into answersList. Example:
     * SRVQSTN_A="x" and SRVQSTN_B="  " give "SRVQSTN_A=x<#NEXT#>SRVQSTN_B=  <#NEXT#>", while the
     * map holds only SRVQSTN_A. The order follows getParameterNames.
     */
    private String buildAnswersString(CustomerSurvey customerSurvey, RemedyHandler remedyHandler, HttpServletRequest request, Map answersList)
    {
        String answers = "";
        String nextTag = "<#NEXT#>";
        String parameterName;
        String value;
        List transientQuestions = remedyHandler.getSurveyTransientQuestions(customerSurvey.getSurveyTemplateInstanceID());
        //build the answers string using a request
        for (Enumeration iterator = request.getParameterNames(); iterator.hasMoreElements();)
        {
            parameterName = (String) iterator.nextElement();

            // Transient questions are listed by suffix, so "SRVQSTN_Q1" is checked as "Q1".
            if (parameterName.startsWith("SRVQSTN_") && !transientQuestions.contains(parameterName.substring("SRVQSTN_".length())))
            {
                // getParameter returns only the first value when the parameter is repeated.
                value = request.getParameter(parameterName);
                if (value.trim().length() > 0)
                {
                    answersList.put(parameterName, value);
                }
                answers += parameterName + "=" + value + nextTag;
            }
        }
        return answers;
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    {
        Profiler.start("Submit Page");
        CustomerSession customerSession = null;
        Map parameterMap = null;
        try
        {
        	if(logger.isDebugEnabled())
        	{
        		logger.debug("Request received to submit survey from Browser: " + request.getHeader("User-Agent"));
        	}
            HttpSession httpSession = Session.validateSession(request);

            parameterMap = request.getParameterMap();

            // Each id takes the first value of its parameter, or null when the key is absent.
            String paramTemplateID = parameterMap.containsKey("templateID") ? ((String[]) parameterMap.get("templateID"))[0] : null;
            String paramPageID = parameterMap.containsKey("pageID") ? ((String[]) parameterMap.get("pageID"))[0] : null;
            String paramSessionID = parameterMap.containsKey("sessionID") ? ((String[]) parameterMap.get("sessionID"))[0] : null;
            String paramSurveyRequestID = parameterMap.containsKey("surveyRequestID") ? ((String[]) parameterMap.get("surveyRequestID"))[0] : null;
            String queryString = request.getParameter("queryString");

            //put the query parameters and custom parameters into one map
            Map<String, List<String>> customQueryParameters = ParameterHandler.getCustomQueryParameters(queryString);
            Map<String, List<String>> customParameters = ParameterHandler.getCustomParameters(request.getParameterMap());
            // Custom parameters overwrite query-string parameters that share a name.
            customQueryParameters.putAll(customParameters);

            // Without a sessionID nothing else is loaded; customerSession is still null when the
            // error page is sent.
            if (paramSessionID == null)
            {
                logger.error("This request has been made with an invalid session ID. Session may have timed out.");
                sendToErrorPage(new Exception("This request has been made with an invalid session ID. Your session may have timed out."), request, response, customerSession, parameterMap);
                return;
            }

            CustomerSurvey survey = null;
            UserContext userContext = (UserContext) httpSession.getAttribute("UserContext");
            //need to instantiate the arHandler
            RemedyHandler remedyHandler = new RemedyHandler();
            remedyHandler.initialize(parameterMap);
            String ipCallerID = SurveyUtilities.getRemoteAddr(request);
            customerSession = new CustomerSession(request, remedyHandler,ipCallerID);
            if (userContext != null)
            {
                // A session context without an AR context is marked unauthenticated, so the
                // authentication step below runs again.
                if (userContext.getArContext() == null)
                    userContext.setAuthenticated(false);

                if (logger.isDebugEnabled())
                {
                	if (userContext.getUserName() != null && userContext.getUserName().trim().length() != 0)
                		logger.debug("Existing User Session retrieved, logged in user is [" + userContext.getUserName() + "].");
                	else
                		logger.debug("Existing User Session retrieved, user is not logged in.");
                }
                customerSession.setUserContext(userContext);
            }
            // A null result falls back to the session's current survey before the lock and answer
            // handling.
            survey = customerSession.initializeSurvey(parameterMap);
            if (survey != null)
            {
                if (survey.isAuthenticationRequired())
                {
                	if(logger.isDebugEnabled())
                	{
                		logger.debug("{" + survey.getSurveyTemplateName() + "}: requires authentication.");
                	}
                    // With no session context, the context created by CustomerSession is used for
                    // authentication.
                    if (userContext == null)
                        userContext = customerSession.getUserContext();
                    if (userContext != null && !userContext.isAuthenticated())
                    {
                    	if(logger.isDebugEnabled())
                    	{
                    		logger.debug("{" + survey.getSurveyTemplateName() + "}: authenticating user.");
                    	}
                        Authenticator authenticator = Authenticator.getAuthenticatorInstance(request, response, userContext);
                        boolean authorized = authenticator.authorizeSession();

                        // An unauthorized session ends the request here; this method writes no
                        // error page.
                        if (!authorized)
                        {
                            return;
                        } 
                        authenticator.validate(survey.getSurveyTemplateName());
                        // The handler's helper context gets a copy of the authenticated user's AR
                        // context, so the later submission runs as that user.
                        customerSession.getRemedyHandler().getHelperContext().setContext(customerSession.getUserContext().getArContext().getContextCopy());
                    }
                    if(logger.isDebugEnabled())
                    {
                    	logger.debug("{" + survey.getSurveyTemplateName() + "}: user [" + userContext.getUserName() + "] is authenticated.");
                    }

                    // The template access check is skipped once the session holds any attribute
                    // under this template id.
                    if (userContext != null && httpSession.getAttribute(paramTemplateID) == null)
                    {
                        remedyHandler.checkAccessToTemplate(userContext, paramTemplateID);
                    }
                }
            }
            CustomerSurvey customerSurvey = survey;
            if (customerSurvey == null)
                customerSurvey = customerSession.getCurrentSurvey();

            Profiler.setAttribute("Template Name", customerSurvey.getSurveyTemplateName());
            Profiler.setAttribute("Template Id", customerSurvey.getSurveyTemplateInstanceID());
            Profiler.setAttribute("Page Id", customerSurvey.getPageInstanceID());

            //Check for Submission Lock
            SubmissionLock submissionLock = null;
            // Locks are checked only for lockable templates; otherwise submissionLock stays null
            // and the lock update after submission is skipped.
            Template template = TemplateCache.getTemplateByInstanceId(customerSurvey.getSurveyTemplateInstanceID());
            if(template.isLockable())
            {
                submissionLock = customerSurvey.getSubmissionLock();
                if(SubmissionLock.isSubmissionLocked(submissionLock))
                {
                    // A lock held by another user stops the submission. The message is stored on
                    // the UserContext, which is written back to the session, so error pages can
                    // show it.
                    if(!SubmissionLock.userOwnsSubmissionLock(submissionLock, userContext))
                    {
                        //send error: Submission is locked by other user
                        String msg = "Submission "+customerSurvey.getCustomerSurveyRequestID()+" is locked by another user.";
                        logger.debug("SubmitPage Servlet: "+ msg);
                        //Set the message in UserContext which can be used by all the error pages.
                        if(userContext != null)
                        {
                            userContext.setErrorMessage(msg);
                            httpSession.setAttribute("UserContext", userContext);
                        }
                        sendToErrorPage(new Exception(msg), request, response, customerSession, parameterMap);
                        Profiler.stop("Submit Page");
                        return;
                    }
                    else //User Owns the Submission Lock: allow updates
                    { 
                        String name = "";
                        if(userContext != null)
                        {
                            name = userContext.getUserName(); //return logged in user name
                        }
                        logger.trace("SubmitPage Servlet: Submission is locked by the current user: "+ name);
                    }
                }
            }            
                        
            customerSession.setCurrentSurvey(customerSurvey);
            Map answersList = new Hashtable();
            String answersString = buildAnswersString(customerSurvey, remedyHandler, request, answersList);
            // validateAnswers either returns true or throws; an over-long submission reaches the
            // catch below and the error page.
            if (!validateAnswers(answersString))
            {
                return;
            }
            // The survey applies its own per-page rules using the page id from the request.
            if (customerSurvey.validateAnswers(answersString, paramPageID))
            {
            	if(logger.isDebugEnabled())
            	{
            		logger.debug("{" + customerSurvey.getSurveyTemplateName() + "}: answers found to be valid");
            	}
                String recordingId = (String) httpSession.getAttribute(Profiler.RECORDING_ID_SESSION_ATTRIBUTE);
                // The profiler recording id from the session is passed along with the answers, and
                // the call returns the page to show next.
                Page nextPage = customerSession.submitAnswers(customerSurvey, answersList, paramSessionID, recordingId, true);
                              
                if ( submissionLock != null ) {
                    // Reaching a confirmation page releases the lock; any other next page
                    // refreshes it, so the current user keeps ownership across pages.
                    if ( "confirmation".equalsIgnoreCase( nextPage.getPageType() ) ) {
                        logger.trace("SubmitPage Servlet: clearing the lock for submission "+ customerSurvey.getInstanceID());
                        customerSurvey.unlockSubmission();  
                    }
                    else {
                        // update submission lock
                        logger.trace("SubmitPage Servlet: updating the lock for submission "+ customerSurvey.getInstanceID());
                        customerSurvey.updateSubmissionLock();
                    }
                }
                
                if(logger.isDebugEnabled())
                {
                	logger.debug("{" + customerSurvey.getSurveyTemplateName() + "}: going to next page");
                }
                sendToNextPage(response, customerSurvey, customQueryParameters);
                Profiler.stop("Submit Page");
                return;
            } else
            {
            	if(logger.isDebugEnabled())
            	{
            		logger.debug("{" + customerSurvey.getSurveyTemplateName() + "}: answers are invalid");
            		logger.debug("{" + customerSurvey.getSurveyTemplateName() + " errorMessage}: " + customerSurvey.getErrorMessage());
            	}
                // Append session's CustomerSurvey object to the session so that the next Page
                // has access to the answers.
                customerSurvey.saveAnswers(request);

                // Storing the survey in the template session information lets the redisplayed page
                // show the answers already given.
                customerSession.addTemplateSessionInformation(customerSurvey);

                //pass the filled CustomerSurvey Object on via request
                request.setAttribute("customerSurvey", customerSurvey);

                //Now add the Cookie for Cache check
                Cookie cookie = new Cookie("KDCACHE-CHECK" + customerSurvey.getPageInstanceID(), customerSurvey.getSurveyTemplateInstanceID());

                // The cookie, named after the page id and holding the template id, lives as long
                // as the session's inactivity timeout and is secure only on secure requests.
                cookie.setMaxAge(httpSession.getMaxInactiveInterval());
                cookie.setSecure(request.isSecure());
                response.addCookie(cookie);

                //send user to Page Where Survey Was error
                if(logger.isDebugEnabled())
                {
                	logger.debug("{" + customerSurvey.getSurveyTemplateName() + "}: going back to " + customerSurvey.getDisplayRedirectPage());
                }
                sendToErrorPage(new Exception("One or more answers are invalid. "), request, response, customerSession, parameterMap);
                
            }
        } catch (Throwable e)
        {
            // Throwable is caught so errors as well as exceptions end on the error page.
            logger.error("Submit Page Failed: ", e );
            sendToErrorPage(e, request, response, customerSession, parameterMap);
        }
    }

    /**
     * Sums the lengths of all answer values in a string built by buildAnswersString and throws
     * once the total exceeds MAX_CHARS_ON_SUBMIT; null or blank input passes. Example:
     * "SRVQSTN_A=xy<#NEXT#>SRVQSTN_B=z<#NEXT#>" (length 39): "=" at 9, separator at 12, adds 2;
     * next "=" at 29, separator at 31, adds 1; startPoint becomes 39, equal to the length, so the
     * loop ends with 3.
     */
    public boolean validateAnswers(String answers) throws Exception
    {
        if (answers == null || answers.trim().length() <= 0)
        {
            return true;
        }
        int answerSize = 0;
        int startPoint = 0;
        int endPoint = 0;
        boolean keepGoing = true;
        while (keepGoing)
        {
            if (answers.indexOf("SRVQSTN_", startPoint) > -1)
            {
                // Each value runs from just after its "=" to the next separator, or to the end of
                // the string when none follows.
                startPoint = answers.indexOf("=", startPoint);
                endPoint = answers.indexOf("<#NEXT#>", startPoint);
                if (endPoint == -1)
                {
                    endPoint = answers.length();
                }
                answerSize = answerSize + (endPoint - startPoint - 1);
                if (endPoint == answers.length())
                {
                    keepGoing = false;
                } else
                {
                    // skip past the "<#NEXT#>" separator
                    startPoint = endPoint + 8;
                    if (startPoint == answers.length())
                    {
                        keepGoing = false;
                    }
                }
            } else
            {
                // no question marker follows (an answer held the separator text): the count ends here
                keepGoing = false;
            }
        }
        // The limit is a string constant parsed on each call.
        if (answerSize > Integer.parseInt(RemedyHandler.MAX_CHARS_ON_SUBMIT))
        {
            throw new Exception(RemedyHandler.ALLOWABLE_LENGTH_MESSAGE);
        }

        return true;
    }

}
