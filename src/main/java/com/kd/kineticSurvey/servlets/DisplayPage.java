/*
 * Prepares and forwards a request to display one page of a survey. It validates the HTTP session,
 * builds a RemedyHandler from the request parameters, attaches the customer session, and
 * initializes the survey those parameters select. It then checks the application license and
 * authenticates the user if the template requires it. Template access is checked the first time a
 * template is shown in a session. The survey is validated, with the closed check skipped when the
 * session has already shown that template. Submission locks are applied, and the chosen JSP is
 * forwarded with the survey as a request attribute; an invalid survey instead gets the
 * survey-closed message. Profiler timers bracket the whole request and the page-selection and
 * rendering steps.
 */
package com.kd.kineticSurvey.servlets;

import com.kd.kineticSurvey.authentication.Authenticator;
import com.kd.kineticSurvey.beans.CustomerSession;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.LicenseValidation;
import com.kd.kineticSurvey.impl.MessageHandler;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.ksr.beans.Page;
import com.kd.ksr.beans.Template;
import com.kd.ksr.cache.PageCache;
import com.kd.ksr.cache.TemplateCache;
import com.kd.ksr.locking.SubmissionLock;
import com.kd.ksr.profiling.Profiler;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This servlet sets up and forwards a request to display a page of the current
 * survey.
 **/
public class DisplayPage extends KineticSurvlet {

    @Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) {

        Profiler.start("Display Page");

        CustomerSession customerSession = null;

        Map parameterMap = null;

        try {

            if (logger.isDebugEnabled())
                logger.debug("Request received to display survey from Browser: " + request.getHeader("User-Agent"));

            HttpSession httpSession = Session.validateSession(request);

            parameterMap = request.getParameterMap();

            CustomerSurvey nextCustomerSurvey = null;

            RemedyHandler remedyHandler = new RemedyHandler();
            remedyHandler.initialize(parameterMap);

            // The customer session is tied to this request's RemedyHandler; initializeSurvey below
            // reads the request parameters through it.
            customerSession = attachCustomerSession(request, remedyHandler);

            UserContext userContext = (UserContext) httpSession.getAttribute("UserContext");

            if (userContext != null ) {
                // A session user without an AR context is marked unauthenticated, so the
                // authentication step below runs again for templates that require it.
                if (userContext.getArContext() == null) {
                    userContext.setAuthenticated(false);
                }
                if (logger.isDebugEnabled()) {
                    if (userContext.getUserName() != null && userContext.getUserName().trim().length() != 0) {
                        logger.debug("Existing User Session retrieved, logged in user is [" + userContext.getUserName() + "].");
                    }
                    else {
                        logger.debug("Existing User Session retrieved, user is not logged in.");
                    }
                }
                customerSession.setUserContext(userContext);
            }
            // Initializes the survey from the request parameters; every later step reads the
            // template and page from this object.
            nextCustomerSurvey = customerSession.initializeSurvey(parameterMap);

            Profiler.setAttribute("Template Name", nextCustomerSurvey.getSurveyTemplateName());
            Profiler.setAttribute("Template Id", nextCustomerSurvey.getSurveyTemplateInstanceID());

            // With no UserContext on the HTTP session, the customer session's own context is used
            // for the rest of the request.
            if (userContext == null) {
                userContext = customerSession.getUserContext();
            }

            try {
                // Ensure a valid license for the application
                boolean hasLicense = LicenseValidation.getInstance().validateLicenses(remedyHandler, request, 
                        response, nextCustomerSurvey.getApplicationName());
    
                // An invalid license ends the request here with no further output from this
                // method; validateLicenses receives the response for that purpose.
                if (hasLicense == false) {
                    if (logger.isDebugEnabled()) logger.debug("License for [" + nextCustomerSurvey.getApplicationName() + "] is not valid.");
                    return;
                }
            } catch (Throwable ie) {
                logger.error("Failure trying to validate license: ", ie);
                sendToErrorPage(ie, request, response, "", null);
                return;
            }

            if(nextCustomerSurvey.isAuthenticationRequired()){
                if (logger.isDebugEnabled()) logger.debug("{" + nextCustomerSurvey.getSurveyTemplateName() + "}: requires authentication.");
                // Authentication runs only for an unauthenticated user. If authorizeSession
                // returns false the method stops, leaving the response to the authenticator.
                if (userContext != null && !userContext.isAuthenticated()) {
                    if (logger.isDebugEnabled()) logger.debug("{" + nextCustomerSurvey.getSurveyTemplateName() + "}: authenticating user.");
                    Authenticator authenticator = Authenticator.getAuthenticatorInstance(request, response, userContext);
                    boolean authorized = authenticator.authorizeSession();
                    if (!authorized) {
                        return;
                    }
                    authenticator.validate(nextCustomerSurvey.getSurveyTemplateName());
                    // Copies the authenticated user's AR context into the customer session's
                    // Remedy helper, so later Remedy calls for this survey use that user's
                    // context.
                    customerSession.getRemedyHandler().getHelperContext().setContext(customerSession.getUserContext().getArContext().getContextCopy());
                    if (logger.isDebugEnabled()) logger.debug("{" + nextCustomerSurvey.getSurveyTemplateName() + "}: user [" + userContext.getUserName() + "] is authenticated.");
                }
                if (userContext != null) {
                    // The template access check runs only while the session has no attribute keyed
                    // by the template instance id. That attribute is set just before a successful
                    // display, so each template is checked once per session.
                    if (httpSession.getAttribute(nextCustomerSurvey.getSurveyTemplateInstanceID()) == null) {
                        remedyHandler.checkAccessToTemplate(userContext, nextCustomerSurvey.getSurveyTemplateInstanceID());
                    }
                }
            }

            boolean checkForClosed = true;

            // The same per-template session attribute marks a template already shown in this
            // session; then validateCurrentSurvey is asked not to reject the survey as closed.
            if (httpSession.getAttribute(nextCustomerSurvey.getSurveyTemplateInstanceID()) != null) {
                if (logger.isDebugEnabled()) logger.debug("{" + nextCustomerSurvey.getSurveyTemplateName() + "}: this is a redirect from a submitted page.");
                checkForClosed = false;
            }

            boolean validSurvey = customerSession.validateCurrentSurvey(checkForClosed);

            if(validSurvey) {
                if (logger.isDebugEnabled()) logger.debug("{" + nextCustomerSurvey.getSurveyTemplateName() + "}: is valid");
                Template template = TemplateCache.getTemplateByInstanceId(nextCustomerSurvey.getSurveyTemplateInstanceID());
                SubmissionLock submissionLock = null;
                boolean sLocked = false;
                // For lockable templates, a lock held by another user leaves the page viewable but
                // sets the read-only warning. The owner sees the message cleared, and an unlocked
                // auto-lockable submission gets a new lock.
                if (template.isLockable()) {
                    submissionLock = nextCustomerSurvey.getSubmissionLock();
                    sLocked = SubmissionLock.isSubmissionLocked(submissionLock);
                    if (sLocked) {
                        if (!SubmissionLock.userOwnsSubmissionLock(submissionLock, userContext)) {
                            String msg = "Submission is locked by another user.  You cannot make any changes to this submission.";
                            logger.debug("DisplayPage Servlet: " + msg);
                            userContext.setErrorMessage(msg);    
                        }
                        else {
                            userContext.setErrorMessage("");    
                        }
                    }
                    else if (template.isAutoLockable()) {
                        Page pageBean = null;
                        // No lock is created when there is no current page id, when no page is
                        // found, or when the page found is a confirmation page.
                        if (nextCustomerSurvey.getPageInstanceID() != null && nextCustomerSurvey.getPageInstanceID().length() > 0) {
                            pageBean = PageCache.getNextPage(PageCache.getTemplatePageMap(template.getInstanceId()), 
                                                             nextCustomerSurvey.getPageInstanceID());
                        }
                        if (pageBean != null && !"confirmation".equalsIgnoreCase(pageBean.getPageType())) {
                            SubmissionLock.createLock(nextCustomerSurvey.getCustomerSurveyInstanceID(), template, userContext);
                        }
                    }
                }
                // Page details must be loaded before determineDisplayPage chooses the JSP and
                // before the page name is recorded.
                nextCustomerSurvey.loadPageInfo();

                Profiler.start("Display Page - Determine Display Page");
                final String displayPage = determineDisplayPage(nextCustomerSurvey);
                Profiler.stop("Display Page - Determine Display Page");

                Profiler.setAttribute("Page Name", nextCustomerSurvey.getPageName());
                Profiler.setAttribute("Page Id", nextCustomerSurvey.getPageInstanceID());
                Profiler.setAttribute("JSP Page", displayPage);

                request.setAttribute("customerSurvey", nextCustomerSurvey);

                if (logger.isDebugEnabled()){
                    if(nextCustomerSurvey.getCustomerSurveyStatus() == null) logger.debug("{" + nextCustomerSurvey.getSurveyTemplateName() + "}: status is [INITIAL].");
                    else
                        logger.debug("{" + nextCustomerSurvey.getSurveyTemplateName() + "}: status is [" + nextCustomerSurvey.getCustomerSurveyStatus() + "].");
                }

                // Only the presence of this attribute is tested in this servlet; the Boolean
                // stores whether the template required authentication.
                httpSession.setAttribute(nextCustomerSurvey.getSurveyTemplateInstanceID(), nextCustomerSurvey.isAuthenticationRequired() ? new Boolean(true) : new Boolean(false));
                // The redirect flag is cleared and the UserContext is stored back so later
                // requests see this page's state and any lock message.
                userContext.setInRedirect(false);
                httpSession.setAttribute("UserContext", userContext);
                
                // The cookie is named per page instance and carries the template instance id. Its
                // lifetime matches the session timeout in seconds, for example 1800, and Secure is
                // set only when the request arrived over HTTPS.
                Cookie cookie = new Cookie("KDCACHE-CHECK" + nextCustomerSurvey.getPageInstanceID(), nextCustomerSurvey.getSurveyTemplateInstanceID());
                cookie.setMaxAge(httpSession.getMaxInactiveInterval());
                cookie.setSecure(request.isSecure());
                response.addCookie(cookie);
                
                Profiler.start("Display Page - Render JSP");
                Profiler.setAttribute("Page Id", nextCustomerSurvey.getPageInstanceID());
                Profiler.setAttribute("JSP Page", displayPage);
                // Forwards to the chosen JSP; the Profiler timer around it measures rendering
                // time.
                gotoPage(displayPage, request, response);
                Profiler.stop("Display Page - Render JSP");

            }
            else {
                logger.debug("{" + nextCustomerSurvey.getSurveyTemplateName() + "}: is not valid.  See next log entry for reasons.");
                // On an invalid survey the session's UserContext is kept only for an authenticated
                // user.
                if(userContext!=null && userContext.isAuthenticated()){
                    httpSession.setAttribute("UserContext", userContext);
                }
                // When a current survey is known, the closed message is looked up for that
                // template and the session's locale; otherwise a generic closed message is sent
                // with no locale or template.
                if (customerSession != null && customerSession.getCurrentSurvey() != null) {
                    MessageHandler.sendMessage(getServletContext().getRequestDispatcher(defaultMessagePage),
                                               request,
                                               response,
                                               MessageHandler.retrieveMessage(
                                                               RemedyHandler.SURVEY_CLOSED_MESSAGE,
                                                               customerSession.getLocale(),
                                                               customerSession.getCurrentSurvey().getSurveyTemplateInstanceID(),
                                                               customerSession.getRemedyHandler()));
                }
                else {
                    MessageHandler.sendMessage(getServletContext().getRequestDispatcher(defaultMessagePage),
                                               request,
                                               response,
                                               MessageHandler.retrieveMessage(
                                                               RemedyHandler.SURVEY_CLOSED_MESSAGE,
                                                               null,
                                                               "",
                                                               null));
                }
            }

        }
        catch (Throwable e) {
            logger.error("Process Request Failed: ", e);
            // The customer session and parameter map are passed to the error page; both may still
            // be null if the failure came early.
            sendToErrorPage(e, request, response, customerSession, parameterMap);
        }
        Profiler.stop("Display Page");
    }
}
