/*
 * Serves data lookup requests. processRequest reads dataRequestId. Unless it is an attachment
 * flag, it loads the data request record through SimpleDataResponse and chooses a UserContext: the
 * session's context when the template needs authorization, otherwise a new one already marked
 * authenticated. validateRequest then checks parameters, cookies, session authorization and the
 * template before the response bean runs with the requested format and list mode. validateSession
 * caches a per-template auth-required flag in the HttpSession under the template id. Failures
 * become an HTTP 500, or an XML error document if sending that fails.
 */
package com.kd.kineticSurvey.servlets;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.authentication.Authenticator;
import com.kd.kineticSurvey.beans.SimpleDataResponse;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.ksr.beans.Template;
import com.kd.ksr.cache.TemplateCache;
import com.kd.ksr.profiling.Profiler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SimpleDataRequest extends KineticSurvlet
{
    /**
     * When dataRequestId equals this or ATTACHMENT_FLAG_EXTERNAL, ignoring case, the request is a
     * file download: record lookup and user setup are skipped, and the flag becomes the template
     * id in validateRequest.
     */
    public static String ATTACHMENT_FLAG = "attachment";
    public static String ATTACHMENT_FLAG_EXTERNAL = "existingAttachment";
    
    /**
     * Method processRequest.
     *
     * @param request  HttpServletRequest
     * @param response HttpServletResponse
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    {
        Profiler.start("Simple Data Request");
        SimpleDataResponse sdrResponse = new SimpleDataResponse(request, response);
        String dataRequestId = null;
        try
        {
            // The result may be null, so the authorization branch below checks it before reading
            // the session's UserContext.
            HttpSession httpSession = Session.validateSession(request);
            request.getParameterMap();
            dataRequestId = Session.getEncodedRequestParameter(request, "dataRequestId"); 
            logger.info("A data request was received.  IP: " + SurveyUtilities.getRemoteAddr(request) + " DataRequestId: " + dataRequestId);
            UserContext userContext = null;
            String attachmentFlag = dataRequestId;
            if (attachmentFlag == null || (!attachmentFlag.equalsIgnoreCase(ATTACHMENT_FLAG) && !attachmentFlag.equalsIgnoreCase(ATTACHMENT_FLAG_EXTERNAL)))
            {
                //not a attachment request. continue on
                sdrResponse.getDataRequestRecord();
                Profiler.setAttribute("Template Id", sdrResponse.getTemplateId());
                Profiler.setAttribute("Name", sdrResponse.getDataRequestRecord().getEntryFieldValue("700000030"));
                Profiler.setAttribute("Id", dataRequestId);
                
                // If authorization is required, the context comes from the session attribute
                // "UserContext" and stays null when there is no session or attribute. Otherwise a
                // fresh context gets the default helper context for the client's timezone offset
                // and is marked authenticated, so validateSession never calls an Authenticator for
                // it.
                if (sdrResponse.templateRequiresAuthorization())
                {	
                	if(httpSession != null)
                		userContext = (UserContext) httpSession.getAttribute("UserContext");            	
                }
            	else
            	{
            		if (userContext == null)
            			userContext = new UserContext();
                	userContext.setArContext(RemedyHandler.getDefaultHelperContext(getTimezoneOffset()));
                	userContext.setAuthenticated(true);
            	}
            }

            // A false result ends the request here without writing a response in this method.
            boolean validRequest = validateRequest(request, response, sdrResponse, userContext);
            if (!validRequest)
                return;

            sdrResponse.setDisplayPage(Session.getEncodedRequestParameter(request, "format"));

            String useGetList = Session.getEncodedRequestParameter(request, "useGetList");
            // Only the literal "true", in any case, turns on get-list mode; any other value or a
            // missing parameter leaves the bean's default.
            if (useGetList != null && useGetList.equalsIgnoreCase("true"))
            {
                sdrResponse.setUseGetList(true);
            }

            sdrResponse.processRequest(userContext);

        } catch (Exception e)
        {
            try
            {
                sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            } catch (Exception e2)
            {
                // If sending the 500 itself throws, for example on an already committed response,
                // the second exception is turned into an XML error document instead.
                sdrResponse.createErrorXMLDocument(e2);
            }
        }
        Profiler.stop("Simple Data Request");
    }

    /**
     * The response's AR context is replaced only for an authenticated user that actually holds a
     * context; otherwise the response keeps its own.
     */
    private void checkARContext(SimpleDataResponse myResponse, UserContext userContext)
    {
        if (userContext != null && userContext.isAuthenticated() && userContext.getArContext() != null)
            myResponse.setMyContext(userContext.getArContext());
    }

    /**
     * getCookies returns null when the request carries no cookies, which is taken to mean cookies
     * are disabled.
     */
    private void checkForCookiesEnabled(HttpServletRequest request) throws Exception
    {
        if (request.getCookies() == null)
            throw new Exception("Cookies must be enabled to lookup data");
    }

    /**
     * The auth-required flag is recomputed when the session has none for this template id, or when
     * no user context was given. It reads from the cached template or, failing that, from
     * RemedyHandler's authentication fields. With no context, a new unauthenticated one is built
     * from the entry's authentication type and URL and used only within this call. The result is
     * true unless authorization is required, the user is unauthenticated and the Authenticator
     * refuses.
     */
    private boolean validateSession(HttpServletRequest request, HttpServletResponse response, UserContext userContext, String templateId) throws Exception
    {
        Profiler.start("SimpleDataRequest#validateSession");
        boolean result = true;
        HttpSession httpSession = Session.validateSession(request);
        Boolean authRequired = null;
        authRequired = (Boolean) httpSession.getAttribute(templateId);
        //templateRequiresAuthorization has already set the flag; a session without a user still needs its UserContext
        if (authRequired == null || userContext == null)
        {
        	SimpleEntry entry = null;
        	Template template = TemplateCache.getTemplateByInstanceId(templateId);
        	if(template != null)
        	{
        		entry = template.getEntry();
        	}
        	else
        	{
        		entry = RemedyHandler.getAuthenticationTemplateFields(templateId);
        	}
            // Any non-blank value counts as required: "Yes" gives TRUE, while null or "  " gives
            // FALSE.
            if (entry.getEntryFieldValue(RemedyHandler.AUTHENTICATION_REQUIRED) != null && entry.getEntryFieldValue(RemedyHandler.AUTHENTICATION_REQUIRED).trim().length() > 0)
            {
                authRequired = Boolean.TRUE;
            } else
            {
                authRequired = Boolean.FALSE;
            }
            // Caching here lets later requests for the same template skip the lookup while they
            // pass a user context.
            httpSession.setAttribute(templateId, authRequired);
            if(userContext == null)
            {
	            userContext = new UserContext();
	            userContext.setAuthenticationType(entry.getEntryFieldValue(RemedyHandler.AUTHENTICATION_TYPE));
	            userContext.setAuthenticationURL(entry.getEntryFieldValue(RemedyHandler.AUTHENTICATION_URL));
	            userContext.setAuthenticated(false);
            }
        }

        if (authRequired && !userContext.isAuthenticated())
        {
            Authenticator authenticator = Authenticator.getAuthenticatorInstance(request, response, userContext);
            result = authenticator.authorizeSession();
        }
        Profiler.stop("SimpleDataRequest#validateSession");

        return result;
    }

    /**
     * Returns true straight away for records whose field 700000037 is non-blank. Otherwise it
     * needs the requestName, sessionId and dataRequestId parameters plus cookies. Record requests
     * then go through session authorization, the template check and AR context setup; downloads
     * only take the flag as template id. It returns false when neither a record nor a download is
     * present.
     */
    private boolean validateRequest(HttpServletRequest request, HttpServletResponse response, SimpleDataResponse sdr, UserContext userContext) throws Exception
    
    {
        Profiler.start("SimpleDataRequest#validateRequest");
        boolean valid = false;
        boolean downloadingFile = false;
        SimpleEntry requestEntry = null;
        String attachmentFlag = Session.getEncodedRequestParameter(request, "dataRequestId");
        if (attachmentFlag != null && (attachmentFlag.equalsIgnoreCase(ATTACHMENT_FLAG) || attachmentFlag.equalsIgnoreCase(ATTACHMENT_FLAG_EXTERNAL)))
        {
            downloadingFile = true;
        } else
        {
            requestEntry = sdr.getDataRequestRecord();
        }
        //records with a value in field 700000037 need no further validation
        if (requestEntry != null && requestEntry.getEntryFieldValue("700000037") != null && requestEntry.getEntryFieldValue("700000037").trim().length() > 0)
        {
            Profiler.stop("SimpleDataRequest#validateRequest");
            return true;
        }

        // A non-download request whose record lookup returned null skips this block and returns
        // false.
        if (requestEntry != null || downloadingFile)
        {
            
            String requestName = Session.getEncodedRequestParameter(request, "requestName");
            // sessionId is read raw and passed through UploadFile.stripCharacters, unlike the
            // encoded reads used for the other two parameters.
            String sessionId = UploadFile.stripCharacters(request.getParameter("sessionId"));
            String dataRequestId = Session.getEncodedRequestParameter(request, "dataRequestId");
            // The exception reaches processRequest's catch and becomes a 500 carrying this
            // message.
            if (requestName == null || dataRequestId == null || sessionId == null)
                throw new Exception("Invalid parameters provided");

            checkForCookiesEnabled(request);
            

            if (!downloadingFile)
            {
                valid = validateSession(request, response, userContext, sdr.getTemplateId());
                if (!valid)
                {
                    Profiler.stop("SimpleDataRequest#validateRequest");
                    return false;
                }

                boolean validTemplateId = sdr.validateCorrectTemplate(sdr.getTemplateId());
                if (!validTemplateId)
                    throw new Exception("This request is not from a valid template");

                HttpSession session = Session.validateSession(request);
                // The AR context is taken from the session's current UserContext, not from the
                // context the caller passed in.
                checkARContext(sdr, (UserContext) session.getAttribute("UserContext"));

            } else
            {
                //probably download existing file
                sdr.setTemplateId(attachmentFlag);
            }

            //passed all validation

            sdr.setSessionId(sessionId);
            valid = true;
        }
        Profiler.stop("SimpleDataRequest#validateRequest");
        return valid;
    }

    /**
     * The message goes both into the X-Error-Message header and into the standard error body.
     */
    private void sendErrorResponse(HttpServletResponse response, int errorCode, String message) throws Exception
    {
        response.setHeader("X-Error-Message", message);
        response.sendError(errorCode, message);
    }
}
