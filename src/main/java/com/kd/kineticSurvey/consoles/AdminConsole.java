package com.kd.kineticSurvey.consoles;

import com.kd.arsHelpers.HelperContext;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.servlets.KineticSurvlet;
import com.kd.kineticSurvey.servlets.Session;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * <div class="wide">
 * The AdminConsole prepares the messages and options used by the admin
 * console JSP and forwards the request to it.
 * </div>
 */
public class AdminConsole extends KineticSurvlet {

    @Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) {

        // Process Request
        try {

            // The UserContext is read without a null check. If it is missing, the resulting
            // exception goes to the error page below, not to the console.
            HttpSession session = Session.validateSession(request);
            UserContext userContext = (UserContext) session.getAttribute("UserContext");
            String authType = userContext.getAuthenticationType();
            HelperContext helper = userContext.getArContext();
            RequestDispatcher dispatcher = null;
            // A value left in the session takes precedence over the request parameter. Both are
            // removed further down, so the choice applies to one request only.
            String curActive = (String) session.getAttribute("curActive");
            if (curActive == null) {
                curActive = request.getParameter("curActive");
            }

            // The task server is looked up at most once per session. If there is no AR context, or
            // the lookup returns null, the attribute stays unset and the lookup runs again on the
            // next request.
            if (session.getAttribute("kineticTaskServer") == null) {

                if (helper != null) {

                    RemedyHandler remedyHandler = new RemedyHandler(userContext.getArContext());
                    String kineticTaskServer = remedyHandler.getConfigurationValue("Default Kinetic Task Server");
                    session.setAttribute("kineticTaskServer", kineticTaskServer);

                }
            }

            // Check in case we need to set a specific config tab active
            String configPage = (String) session.getAttribute("configPage");
            if (configPage == null) {
                configPage = request.getParameter("configPage");
            }

            // Set any messages
            String importSuccessMessage = "";
            String importErrorMessage = "";
            String exportSuccessMessage = "";
            String exportErrorMessage = "";
            String configSuccessMessage = "";
            String configErrorMessage = "";

            // Only the tab named by curActive receives the pending messages. An unknown or missing
            // curActive drops them, because they are cleared below anyway.
            if (curActive != null) {

                if (curActive.equals("import")) {
                    importSuccessMessage = userContext.getSuccessMessage();
                    importErrorMessage = userContext.getErrorMessage();
                }

                if (curActive.equals("export")) {
                    exportSuccessMessage = userContext.getSuccessMessage();
                    exportErrorMessage = userContext.getErrorMessage();
                }

                if (curActive.equals("web_properties")) {
                    configSuccessMessage = userContext.getSuccessMessage();
                    configErrorMessage = userContext.getErrorMessage();
                }
            }

            // The messages are cleared on every request, so each message is shown once.
            userContext.setSuccessMessage("");
            userContext.setErrorMessage("");

            // Forward to console
            request.setAttribute("importSuccessMessage", importSuccessMessage);
            request.setAttribute("importErrorMessage", importErrorMessage);

            request.setAttribute("exportSuccessMessage", exportSuccessMessage);
            request.setAttribute("exportErrorMessage", exportErrorMessage);

            request.setAttribute("configSuccessMessage", configSuccessMessage);
            request.setAttribute("configErrorMessage", configErrorMessage);

            request.setAttribute("authType", authType);
            request.setAttribute("curActive", curActive);
            request.setAttribute("configPage", configPage);
            // This is removed only after being copied to the request, so the JSP still sees the
            // value on this request.
            session.removeAttribute("curActive");
            session.removeAttribute("configPage");

            String selectedApplication = "";
            // The options are built once and cached in the session. An empty selection matches
            // neither name, so no option is preselected.
            if (session.getAttribute("applicationOptions") == null) {
                session.setAttribute("applicationOptions", getApplicationOptions(selectedApplication));
            }

            dispatcher = request.getRequestDispatcher("/resources/consoles/jsp/adminConsole.jsp");

            dispatcher.forward(request, response);

        } catch (Exception e) {

            logger.error("Admin Console had an unexpected exception:", e);
            sendToErrorPage(e, request, response, "", null);

        }
    }

    /**
     * <div class="wide">
     * Util method to construct the options that should appear in the
     * application drop down.
     * </div>
     * 
     * @param selectedApp
     *            The application to mark as selected
     * @return A string containing the html for the drop down menu
     *         applications.
     */
    private String getApplicationOptions(String selectedApp) {

        // Constant for now
        StringBuffer options = new StringBuffer();

        // The fixed list gives the dropdown order.
        String[] applications = { "Kinetic Request", "Kinetic Survey" };

        for (String app : applications) {

            boolean selected = false;

            if (app.equalsIgnoreCase(selectedApp)) {

                selected = true;
            }

            String option = buildOptionElement(app, app, selected);

            options.append(option);
        }

        return options.toString();
    }

    /**
     * <div class="wide">
     * Util method to construct an option element with the params supplied.
     * </div>
     * 
     * @param value
     *            The value of the option
     * @param label
     *            The label for the option
     * @param selected
     *            True if option should be selected
     * @return A string containing the html for an option element
     */
    private String buildOptionElement(String value, String label, boolean selected) {

        StringBuffer el = new StringBuffer();

        el.append("<option value=\"").append(value).append("\"");

        if (selected) {

            // This adds a trailing space before '>', e.g. <option value="Kinetic Survey"
            // selected="selected" >Kinetic Survey</option>.
            el.append(" selected=\"selected\"").append(" ");
        }

        el.append(">").append(label).append("</option>");

        return el.toString();
    }

}
