package com.kd.kineticSurvey.servlets;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import com.kd.kineticSurvey.beans.CustomerSession;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.kineticSurvey.beans.Message;
import com.kd.kineticSurvey.impl.MessageHandler;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.ksr.beans.Page;
import com.kd.ksr.cache.PageCache;

/**
 * Base class of the application's servlets: GET and POST both go to processRequest(), and the
 * helpers shared by the survey servlets (customer session, page forwarding, error page) live here.
 */
public abstract class KineticSurvlet extends HttpServlet {

    /** The page that shows a message (the session's messageInfo); reset when the properties load. */
    public static String defaultMessagePage = "/surveyMessage.jsp";
    /** The page that displays a survey page when neither the template nor the page names one. */
    public static String defaultRedirectTo = "/displayPage.jsp";

    /** The request being served by this thread, for getTimezoneOffset(). */
    private static final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<HttpServletRequest>();

    protected Logger logger = SurveyLogger.getLogger();

    /**
     * Called for both GET and POST while currentRequest holds the request.
     */
    protected abstract void processRequest(HttpServletRequest request, HttpServletResponse response);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        serve(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        serve(request, response);
    }

    /**
     * The request is cleared in finally because container threads are reused. Without it, a later
     * getTimezoneOffset() on the same thread could read another user's session.
     */
    private void serve(HttpServletRequest request, HttpServletResponse response) {
        currentRequest.set(request);
        try {
            processRequest(request, response);
        } finally {
            currentRequest.remove();
        }
    }

    /**
     * Creates the customer session of this request, working through the given remedy handler, which
     * gets the browser's time zone offset.
     */
    protected CustomerSession attachCustomerSession(HttpServletRequest request, RemedyHandler remedyHandler) throws Exception {
        // The offset comes from the request held by serve(), not from the request argument.
        // Outside processRequest() it is therefore 0.
        remedyHandler.setTimezoneOffset(getTimezoneOffset());
        return new CustomerSession(request, remedyHandler, SurveyUtilities.getRemoteAddr(request));
    }

    /**
     * Forwards the request to the given page of this web application.
     */
    protected void gotoPage(String page, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The page must begin with "/". The forward must happen before the response is committed.
        getServletContext().getRequestDispatcher(page).forward(request, response);
    }

    /**
     * The page that displays the survey: the one its template or page names, else defaultRedirectTo.
     */
    protected String determineDisplayPage(CustomerSurvey customerSurvey) {
        String displayPage = customerSurvey.getDisplayRedirectPage();
        // A blank page name counts as no name.
        if (displayPage == null || displayPage.trim().length() == 0) {
            return defaultRedirectTo;
        }
        return displayPage;
    }

    /**
     * The browser's time zone offset (minutes) kept in the session of the request being served.
     */
    protected int getTimezoneOffset() {
        HttpServletRequest request = currentRequest.get();
        // getSession(false) is used so that reading the offset never creates a session. With no
        // request, no session, or a non-Integer attribute, the offset is 0.
        HttpSession session = request == null ? null : request.getSession(false);
        Object tzOffset = session == null ? null : session.getAttribute("tzOffset");
        return tzOffset instanceof Integer ? ((Integer) tzOffset).intValue() : 0;
    }

    /**
     * Shows the message named by the error (else Generic Error) for the customer session's
     * survey; but a survey that SubmitPage put in the request with invalid answers goes back to its
     * page, which shows the survey's error message and the answers given (getAnswers).
     */
    protected void sendToErrorPage(Throwable e, HttpServletRequest request, HttpServletResponse response, CustomerSession customerSession, Map parameterMap) {
        CustomerSurvey invalidSurvey = (CustomerSurvey) request.getAttribute("customerSurvey");
        // Only a survey whose questions are not yet built is shown again. Otherwise the request
        // falls through to the message page.
        if (invalidSurvey != null && invalidSurvey.getQuestions() == null) {
            try {
                Page page = PageCache.getPageByInstanceId(invalidSurvey.getSurveyTemplateInstanceID(), invalidSurvey.getPageInstanceID());
                invalidSurvey.setQuestions(invalidSurvey.getRemedyHandler().buildSurveyPage(page).getPageHTML());
                gotoPage(determineDisplayPage(invalidSurvey), request, response);
                return;
            } catch (Throwable t) {
                logger.error("The page could not be shown again: " + t, t);
            }
        }
        // Stays "" when there is no current survey, so the message is looked up without a
        // template.
        String templateId = "";
        RemedyHandler remedyHandler = null;
        String locale = null;
        if (customerSession != null) {
            remedyHandler = customerSession.getRemedyHandler();
            locale = customerSession.getLocale();
            if (customerSession.getCurrentSurvey() != null) {
                templateId = customerSession.getCurrentSurvey().getSurveyTemplateInstanceID();
            }
        }
        sendErrorMessage(e, request, response, locale, templateId, remedyHandler);
    }

    /**
     * Shows the message named by the error (else Generic Error) for the given survey template.
     */
    protected void sendToErrorPage(Throwable e, HttpServletRequest request, HttpServletResponse response, String templateId, RemedyHandler remedyHandler) {
        // No locale is passed here, so the message is looked up with a null locale.
        sendErrorMessage(e, request, response, null, templateId, remedyHandler);
    }

    private void sendErrorMessage(Throwable e, HttpServletRequest request, HttpServletResponse response, String locale, String templateId, RemedyHandler remedyHandler) {
        // Logged first, so the original error is kept even if the message page then fails.
        logger.error("Error while serving " + request.getRequestURI() + ": " + e, e);
        try {
            // The survey checks throw with the name of the KS_SRV_WebUserMessage message to show.
            Message message = MessageHandler.retrieveMessage(e.getMessage(), locale, templateId, remedyHandler);
            if (message == null) {
                message = MessageHandler.retrieveMessage(RemedyHandler.GENERIC_ERROR_MESSAGE, locale, templateId, remedyHandler);
            }
            MessageHandler.sendMessage(getServletContext().getRequestDispatcher(defaultMessagePage), request, response, message);
        } catch (Throwable t) {
            logger.error("The error page could not be shown: " + t, t);
        }
    }
}
