/*
 * Servlet that opens the advanced page editor for one survey template page. processRequest checks
 * the srv and pageID parameters and loads the template through a RemedyHandler built from the
 * request parameters. It then verifies licences and the edit session, optionally deploys the
 * template's resources, picks the stylesheet from them, stores the template in the HTTP session
 * and forwards to the editor JSP. Any exception along the way goes to the error page, with the
 * template's instance ID and handler when the template was built.
 */
package com.kd.kineticSurvey.servlets;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.beans.SurveyTemplate;
import com.kd.kineticSurvey.impl.LicenseValidation;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AdvanceEditor extends KineticSurvlet {
    public AdvanceEditor() {
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
	
    /**
     * Process a get or post from the external web app.
     *
     * @param request  The HTTP request
     * @param response the HTTP response
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) {

        RemedyHandler remedyHandler = null;
        SurveyTemplate template = null;

        try {
            logger.debug("Request received for Advanced Editor: " + request.getParameter("srv") + "\n IP: " + SurveyUtilities.getRemoteAddr(request) + "\n Browser: " + request.getHeader("User-Agent"));

            Map parameterMap = request.getParameterMap();

            String instanceID = request.getParameter("srv");
            String deployResources = request.getParameter("deploy");
            String editSessionID = request.getParameter("editSessionID");

            // A missing srv or pageID throws before any handler exists, so the catch below sends
            // an empty instance ID and no handler to the error page.
            if (instanceID == null) {
                throw new Exception("This servlet must be called with the 'srv' parameter for Survey Template ID");
            }

            String pageInstanceID = request.getParameter("pageID");
            if (pageInstanceID == null) {
                throw new Exception("This servlet must be called with the 'pageID' parameter for Survey Template Current Page being edited.");
            }

            remedyHandler = new RemedyHandler();
            remedyHandler.initialize(parameterMap);

            template = new SurveyTemplate(remedyHandler, instanceID, pageInstanceID);
            this.setSurveyTemplate(template);


            try {
                // A false result ends the request here without output. An exception from
                // validation goes to the error page with an empty instance ID.
                if (!LicenseValidation.getInstance().validateLicenses(remedyHandler,request,response,template.getApplicationName())) {
                    return;
                }
            } catch (Exception ie) {
                logger.error("Kinetic Servlet", ie);
                this.sendToErrorPage(ie, request, response,"",null);
                return;
            }
            
            // editSessionID is null when the parameter is absent, and isValidSession decides the
            // result. On failure a short HTML notice is written in place of the editor.
            if (!template.isValidSession(editSessionID)) {
                //The edit session is not valid, so the page was accessed by other than the expected method.
                PrintWriter out = response.getWriter();
                out.println("<html>");
                out.println("<head><title>Invalid Access ERROR</title></head>");
                out.println("<body bgcolor=\"#ffffff\">");
                out.println("<p><b>You have attempted to edit a Page through an invalid access point.</b></p>");
                out.println("<p><b>If this error has occurred incorrectly, please contact your system administrator.</b></p>");
                out.println("</body></html>");
                return;
            }

            List resourceList = remedyHandler.loadResources(instanceID);
            // Deployment runs only when deploy equals YES in any letter case, such as "yes", and
            // resources were found. A null list skips both deployment and the stylesheet scan.
            if (deployResources != null && deployResources.toUpperCase().equals("YES") && resourceList != null) {
                remedyHandler.deploySurvey(instanceID, null, resourceList, false);
            }

            // Go through the attachment descriptors looking for the stylesheet
            if (resourceList != null) {
                Iterator iterator = resourceList.iterator();
                // The instance ID is URL-encoded as UTF-8 so that it forms one path segment; an ID
                // of "A B" becomes "A+B", giving SURVEY_DIRECTORY followed by "A+B/" as the
                // prefix.
                String surveyDirectory = RemedyHandler.SURVEY_DIRECTORY + URLEncoder.encode(instanceID, "UTF-8") + "/";
                while (iterator.hasNext()) {
                    SimpleEntry attachmentEntry = (SimpleEntry) iterator.next();
                    String attachmentType = attachmentEntry.getEntryFieldValue(RemedyHandler.ATTACHMENTTYPE_FIELDID);
                    String attachmentFileName = attachmentEntry.getEntryFieldValue(RemedyHandler.ATTACHMENT_FILENAME_FIELDID);

                    // Every stylesheet entry sets the file name, so when several exist, the last
                    // one in the list wins.
                    if (attachmentType.equals(RemedyHandler.STYLESHEET_DESCRIPTOR)) {
                        template.setStylesheetFileName(surveyDirectory + attachmentFileName);
                    }
                }
            }

            // The template is stored under the attribute name "surveyTemplate" before forwarding,
            // so it is in place when the JSP runs.
            HttpSession httpSession = Session.validateSession(request);
            httpSession.setAttribute("surveyTemplate", template);


            // Dispatch to the editor page.
            logger.debug("Dispatching to AdvanceEditor: /Editor/AdvanceEditor.jsp");
            RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/Editor/AdvanceEditor.jsp");
            dispatcher.forward(request, response);

        }
        catch (Exception e) {
            if (template != null) {
                sendToErrorPage(e, request, response, template.getInstanceID(), remedyHandler);
            }
            else {
                sendToErrorPage(e, request, response, "",null);
            }
        }

    }

    /**
     * The template is kept in a field of the servlet object itself, not in the request, and is set
     * on each request once the template loads.
     */
    public void setSurveyTemplate(SurveyTemplate surveyTemplate) {
        this.surveyTemplate = surveyTemplate;
    }

    public SurveyTemplate getSurveyTemplate() {
        return surveyTemplate;
    }

    /**
     * Stores the current instance data for the working SurveyTemplate
     */
    private SurveyTemplate surveyTemplate = null;

    private void jbInit() throws Exception {
    }

}
