package com.kd.kineticSurvey.migration;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.beans.CustomerSession;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.kineticSurvey.servlets.KineticSurvlet;
import com.kd.kineticSurvey.servlets.Session;
import com.remedy.arsys.api.ARException;

import java.io.File;
import java.net.URLEncoder;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Handle template export logic. Displays page to user to select a template to
 * export. Handles export request.
 */
public class ExportTemplateServlet extends KineticSurvlet {

    private static final String CONTENT_TYPE = "text/html";
    private Logger logger = SurveyLogger.getLogger();
    private static String loggerID = "MIGN::";
    private String templateExportPage = "/templateExport.jsp";
    private String TEMPLATE_PARAM = "templateInstanceId";
    private String workPath = "";
    private String WORK_DIRECTORY_NAME = "work";

    /**
     * One-time initialization of the servlet: sets the work path used for exports.
     * 
     * @throws ServletException
     *             init() has a throws declaration
     */
    public void init() throws ServletException {
        // Set the work path
        workPath = RemedyHandler.FULL_PATH_TO_CONTEXT;
        // This path ends with a separator, unlike the one in CloneServlet, because
        // setExportDirectory receives it unchanged.
        workPath = workPath + WORK_DIRECTORY_NAME + File.separatorChar;
    }

    /**
     * The processRequest() method is called by this servlet's doGet() and doPost() methods.
     * 
     * @param request
     *            a <code>HttpServletRequest</code> object that encapsulates the request to the servlet
     * @param response
     *            a <code>HttpServletResponse</code> object that encapsulates the response from the servlet
     */
    @Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) {
        // Get the session
        HttpSession httpSession = Session.validateSession(request);
        // Every outcome, success or error, ends in a redirect to AdminConsole. Results reach that
        // page only through userContext messages and session attributes.
        CustomerSession customerSession = null;
        UserContext userContext = null;

        // Validate the session and connect to ars
        try {
            RemedyHandler remedyHandler = new RemedyHandler();
            remedyHandler.initialize(request.getParameterMap());
            customerSession = attachCustomerSession(request, remedyHandler);

            userContext = (UserContext) httpSession.getAttribute("UserContext");
            // The session's UserContext supplies the AR connection used by every lookup below.
            customerSession.setUserContext(userContext);

            HelperContext helper = userContext.getArContext();

            // init
            httpSession.setAttribute("curActive", "export");
            // Each selection comes from the request if present, else from the session, else "", so
            // choices carry over between requests.
            String selectedCategoryId = "";
            String selectedTemplateId = "";
            String selectedApplication = "";
            String requestedTemplateId = request.getParameter("id");

            // A direct template id overrides the selectors: the application and category are read
            // from the template record itself.
            if (requestedTemplateId != null && requestedTemplateId.length() > 0) {
                // template id passed directly
                // e.g. user clicked directly from survey template
                selectedTemplateId = requestedTemplateId;

                // get template
                SimpleEntry template = this.getTemplate(helper, selectedTemplateId);
                selectedApplication = template.getEntryFieldValue(MigrationConstants.APPLICATION_FIELDID);
                selectedCategoryId = template.getEntryFieldValue(MigrationConstants.CATEGORY_ID_FIELDID);

                // remove the requested id from the session
                httpSession.removeAttribute("id");
            }
            else {
                // application selector logic
                selectedApplication = request.getParameter("application");
                if (selectedApplication == null) {
                    selectedApplication = (String) httpSession.getAttribute("selectedApplication");
                    if (selectedApplication == null) {
                        selectedApplication = "";
                    }
                }
                else {
                    // remove selected category and other attributes to force null checking so user stays on current application
                    httpSession.removeAttribute("selectedCategoryId");
                    httpSession.removeAttribute("selectedTemplateId");
                }

                // category selector logic
                selectedCategoryId = request.getParameter("categoryInstanceId");
                if (selectedCategoryId == null) {
                    // get from session (if exists)
                    selectedCategoryId = (String) httpSession.getAttribute("selectedCategoryId");
                    if (selectedCategoryId == null) {
                        selectedCategoryId = "";
                    }
                }
                else {
                    // do not clear category id here
                    // remove selected template to force null checking so user stays on current category

                    httpSession.removeAttribute("selectedTemplateId"); // might be null- that's OK (nothing will happen)
                }

                // template selector logic
                selectedTemplateId = request.getParameter(this.TEMPLATE_PARAM);
                if (selectedTemplateId == null) {
                    selectedTemplateId = (String) httpSession.getAttribute("selectedTemplateId");
                    if (selectedTemplateId == null) {
                        selectedTemplateId = "";
                    }
                }
            }

            // always generate application options and store in session
            String applicationOptions = this.getApplicationOptions(selectedApplication);
            // Selections are written back even when unchanged, so the next request can fall back
            // to them.
            httpSession.setAttribute("selectedApplication", selectedApplication);
            httpSession.setAttribute("applicationOptions", applicationOptions);

            // always generate category options and store in session
            String categoryOptions = this.getCategoryOptions(helper, selectedApplication, selectedCategoryId);
            httpSession.setAttribute("selectedCategoryId", selectedCategoryId);
            httpSession.setAttribute("categoryOptions", categoryOptions);

            // always generate template options and store in session
            String templateOptions = this.getTemplateListOptions(helper, selectedCategoryId, selectedTemplateId);
            httpSession.setAttribute("selectedTemplateId", selectedTemplateId);
            httpSession.setAttribute("templateOptions", templateOptions);

            // look for the export request
            String action = request.getParameter("ACTION");
            // Without ACTION=exportTemplate, the request only refreshes the three selector lists.
            if (action != null && action.equals("exportTemplate")) {
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug(this.loggerID + " Request received to export template from browser: " + request.getHeader("User-Agent"));
                }

                // check for a selected templateinstance id and do the export
                // process
                if (selectedTemplateId == null || selectedTemplateId.length() == 0) {
                    // A blank selection shows an error message instead of exporting.
                    httpSession.removeAttribute("selectedTemplateId");
                    userContext.setErrorMessage("Please select a template to export");
                }
                else {
                    if (this.logger.isDebugEnabled()) {
                        this.logger.debug(this.loggerID + "Export initiated by [" + userContext.getUserName() + "] on template [" + selectedTemplateId + "].");
                    }

                    httpSession.setAttribute("selectedTemplateId", selectedTemplateId);

                    // do the export
                    File zipFile = this.processTemplateExport(userContext, selectedTemplateId, request);
                    if (this.logger.isDebugEnabled()) {
                        if (zipFile != null) {
                            this.logger.debug(this.loggerID + "Export file created: " + zipFile.getName());
                        }
                        else {
                            this.logger.debug(this.loggerID + "Export file could not be created");
                        }
                    }
                }
            }
            // After the redirect, a browser refresh reloads AdminConsole rather than repeating
            // this request.
            response.sendRedirect("AdminConsole"); // redirect to AdminConsole
        }
        catch (Throwable e) {
            this.logger.error(this.loggerID + " ExportTemplate Failed: ", e);

            // Grab the error message
            String message = e.getMessage();

            // Test for: "com.remedy.arsys.api.ARException"
            if (e.getClass().getName().equals("com.remedy.arsys.api.ARException")) {
                // Only that exact class name matches, so a subclass keeps getMessage(); an
                // ARException shows its toString() instead.
                ARException are = (ARException) e;
                message = are.toString();
            }

            // put message in user context and forward back to migration results
            // page (userContext is still null when the failure came before it was read: no message)
            if (userContext != null) {
                userContext.setSuccessMessage("");
                userContext.setErrorMessage("ERROR: " + message);
            }

            try {
                // The report is written only when an exception form is set. If writing it fails,
                // the redirect below is skipped and only the log records it.
                if (RemedyHandler.EXCEPTION_FORM != null) {
                    RemedyHandler.writeExceptionToRemedy(e.getMessage(), "Template Export");
                }

                // send user back to home page or error page

                response.sendRedirect("AdminConsole");
            }
            catch (Throwable e2) {
                this.logger.error(this.loggerID + " ExportTemplate Failed to report initial error: ", e);
            }

        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Servlet#destroy()
     */
    @Override
    public void destroy() {
        // nothing to do

    }

    /*
     * Process all steps in the template export.
     */
    private File processTemplateExport(UserContext userContext, String templateId, HttpServletRequest request) throws Exception {
        TemplateExport exporter = new TemplateExport(userContext.getArContext(), templateId);
        exporter.setExportDirectory(this.workPath);

        // An empty list means nothing is excluded, and in that case no omit list is passed to the
        // exporter.
        Hashtable excludeFormList = this.buildExcludedForms(request);
        if (excludeFormList.size() > 0) {
            exporter.setOmitFormList(excludeFormList);
        }

        // do the export
        File zipFile = exporter.run();

        // store a download link and the export results in user context
        userContext.setErrorMessage("");
        String successMessage = "<a href='" + this.buildZipURL(request, URLEncoder.encode(zipFile.getName(), "UTF-8")) + "' target='_blank'>DOWNLOAD ZIP HERE</a>\n" + exporter.getResultMessage();
        // Newlines in the result text become <br/> so the message shows as separate HTML lines.
        successMessage = successMessage.replaceAll("\n", "<br/>");
        userContext.setSuccessMessage(successMessage);

        return zipFile;
    }

    /*
     * Get all the forms we need to exclude based on the "inclCategory", "inclDataSet" and "inclMsgTemplates" params.
     */
    private Hashtable buildExcludedForms(HttpServletRequest request) {
        // This Hashtable is used as a set: each form name is both its key and its value.
        Hashtable excludeFormList = new Hashtable();

        // get the 'include' form parameters from the request
        String inclCategory = request.getParameter("inclCategory");
        // A missing or blank flag excludes the forms. Any non-blank value, even "false", includes
        // them.
        if (inclCategory == null || inclCategory.trim().length() == 0) {
            // Including categories brings in three forms together.
            excludeFormList.put(MigrationConstants.CATEGORY_FORM, MigrationConstants.CATEGORY_FORM);
            excludeFormList.put(MigrationConstants.SERVICE_CATALOG_FORM, MigrationConstants.SERVICE_CATALOG_FORM);
            excludeFormList.put(MigrationConstants.CATALOG_CATEGORIES_FORM, MigrationConstants.CATALOG_CATEGORIES_FORM);
        }

        String inclDataSet = request.getParameter("inclDataSet");
        if (inclDataSet == null || inclDataSet.trim().length() == 0) {
            excludeFormList.put(MigrationConstants.DATA_SET_FORM, MigrationConstants.DATA_SET_FORM);
        }

        String inclMsgTemplates = request.getParameter("inclMsgTemplates");
        if (inclMsgTemplates == null || inclMsgTemplates.trim().length() == 0) {
            excludeFormList.put(MigrationConstants.MESSAGE_TEMPLATE_FORM, MigrationConstants.MESSAGE_TEMPLATE_FORM);
        }

        return excludeFormList;
    }

    /*
     * Build a complete URL to the zip file based on the current request and the zip file name.
     */
    private String buildZipURL(HttpServletRequest request, String zipFileName) {
        // The path /work/<name> points at the same folder init sets as workPath only while both
        // use WORK_DIRECTORY_NAME under the context root.
        StringBuffer sb = new StringBuffer();
        sb.append(request.getScheme());
        sb.append("://");
        sb.append(request.getServerName());
        sb.append(":");
        sb.append(request.getServerPort());
        sb.append(request.getContextPath());
        sb.append("/");
        sb.append(this.WORK_DIRECTORY_NAME);
        sb.append("/");
        sb.append(zipFileName);

        return sb.toString();
    }

    /**
     * Get the specified template.
     * 
     * @param hc
     *            the ARSystem context
     * @param selectedTemplateId
     *            is the selected template instance id
     * @return SimpleEntry representing the Template
     */
    private SimpleEntry getTemplate(HelperContext hc, String selectedTemplateId) throws Exception {

        // retrieve the template with the specified instance id

        String qual = "\'179\'=\"" + escapeQualificationValue(selectedTemplateId) + "\"";

        // Only the application and category fields are fetched, because processRequest reads
        // nothing else.
        String[] includeFields = { MigrationConstants.APPLICATION_FIELDID, MigrationConstants.CATEGORY_ID_FIELDID };

        ArsPrecisionHelper aph = new ArsPrecisionHelper(hc);
        return aph.getFirstSimpleEntry(MigrationConstants.SURVEY_TEMPLATE_FORM, qual, includeFields);
    }

    /**
     * Get all possible applications.
     * 
     * @param selectedApp
     *            is the currently selected 'application'
     * @return String representing xml select option list for applications
     */
    private String getApplicationOptions(String selectedApp) {
        // generate xml for select list of available applications
        StringBuffer options = new StringBuffer();

        // generate static application options
        String[] applications = { "Kinetic Request", "Kinetic Survey" };
        for (String app : applications) {
            boolean selected = false;
            // The match ignores case, and an empty selection selects neither option. Each option's
            // value and label are the same name.
            if (app.equalsIgnoreCase(selectedApp)) {
                selected = true;
            }

            String option = this.buildOptionElement(app, app, selected);
            options.append(option);
        }

        return options.toString();
    }

    /**
     * Get all categories for the given application.
     * 
     * @param hc
     *            the ARSystem context
     * @param application
     *            Kinetic application (Kinetic Survey or Kinetic Request)
     * @param selectedId
     *            is the currently selected category instance id.
     * @return String representing xml select option list for the application's categories
     */
    private String getCategoryOptions(HelperContext hc, String application, String selectedId) throws Exception {
        // Categories are sorted by name. Ids are trimmed on both sides before comparing, so padded
        // values still match.
        String[] sortBy = { MigrationConstants.TEMPLATE_CATEGORY_FIELDID };
        String[] includeFields = { "179", MigrationConstants.TEMPLATE_CATEGORY_FIELDID };

        String qualification = "\'" + MigrationConstants.APPLICATION_FIELDID + "\'=\"" + escapeQualificationValue(application) + "\"";

        ArsPrecisionHelper aph = null;
        SimpleEntry[] categories = null;
        aph = new ArsPrecisionHelper(hc);

        categories = aph.getSimpleEntryList(MigrationConstants.CATEGORY_FORM, qualification, includeFields, sortBy);

        // generate xml for select list of available Kinetic Survey or Kinetic Request Request Categories

        StringBuffer options = new StringBuffer();
        for (SimpleEntry category : categories) {
            boolean selected = false;
            String categoryId = category.getEntryFieldValue("179").trim();
            if (selectedId != null) {
                if (categoryId.equals(selectedId.trim())) {
                    selected = true;
                }
            }

            String option = this.buildOptionElement(categoryId, category.getEntryFieldValue(MigrationConstants.TEMPLATE_CATEGORY_FIELDID), selected);
            options.append(option);
        }

        return options.toString();
    }

    /**
     * Get all templates for this category.
     * 
     * @param hc
     *            the ARSystem context
     * @param categoryId
     *            is the current editable category instance id
     * @param selectedId
     *            is the currently selected template instance id.
     * @return String representing xml select option list for templates
     */
    private String getTemplateListOptions(HelperContext hc, String categoryId, String selectedId) throws Exception {
        String[] sortBy = { MigrationConstants.TEMPLATE_CATEGORY_FIELDID, MigrationConstants.TEMPLATE_NAME_FIELDID };
        // Labels read "Category--Name", for example HR--Onboarding, and are sorted by category and
        // then by name.
        String[] includeFields = { "179", MigrationConstants.TEMPLATE_CATEGORY_FIELDID, MigrationConstants.TEMPLATE_NAME_FIELDID };
        String qualification = "\'" + MigrationConstants.CATEGORY_ID_FIELDID + "\'=\"" + escapeQualificationValue(categoryId) + "\"";

        ArsPrecisionHelper aph = new ArsPrecisionHelper(hc);
        SimpleEntry[] templates = aph.getSimpleEntryList(MigrationConstants.SURVEY_TEMPLATE_FORM, qualification, includeFields, sortBy);

        // iterate through all templates and build html for dropdown list
        StringBuffer html = new StringBuffer();
        for (SimpleEntry template : templates) {
            boolean selected = false;
            String templateId = template.getEntryFieldValue("179").trim();
            if (selectedId != null) {
                if (templateId.equals(selectedId.trim())) {
                    selected = true;
                }
            }

            String option = this.buildOptionElement(templateId, template.getEntryFieldValue(MigrationConstants.TEMPLATE_CATEGORY_FIELDID) + "--" + template.getEntryFieldValue(MigrationConstants.TEMPLATE_NAME_FIELDID), selected);
            html.append(option);
        }

        return html.toString();
    }

    /**
     * Escape a value for use inside a double-quoted AR System qualification string.
     */
    private static String escapeQualificationValue(String value) {
        // Each double quote is doubled, so 5" pipe becomes 5"" pipe inside the quoted value; null
        // stays null.
        return value == null ? null : value.replace("\"", "\"\"");
    }

    /**
     * Build an XML option element.
     */
    private String buildOptionElement(String value, String label, boolean selected) {
        // build the xml
        StringBuffer el = new StringBuffer();
        // With selected set, the result is <option value="t1" selected="selected" >Label</option>;
        // the value and label are inserted as given.
        el.append("<option");
        el.append(" value=\"").append(value).append("\"");
        if (selected) {
            el.append(" selected=\"selected\"").append(" ");
        }
        el.append(">").append(label).append("</option>");

        return el.toString();
    }

}
