package com.kd.kineticSurvey.migration;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.kineticSurvey.servlets.Session;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.jruby.embed.LocalContextScope;
import org.jruby.embed.ScriptingContainer;

/**
 * Servlet implementation class CloneServlet
 */
public class CloneServlet extends HttpServlet {
    /**
     * Stays null until init runs, so doGet and doPost rely on the container calling init before
     * any request arrives.
     */
    private Logger logger = null;
    private static String loggerID = "CL::";
    private String workPath;
    private String workDirName = "work";

    private ScriptingContainer container;

    private String script = "";

    public CloneServlet() {
        super();

        this.logger = null;

        // This path has no trailing separator; doPost appends File.separatorChar before handing it
        // to the exporter.
        this.workPath = RemedyHandler.FULL_PATH_TO_CONTEXT + this.workDirName;
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        this.logger = SurveyLogger.getLogger();

        try {

            String scriptlet = "kinetic-cloner.rb";
            String jarPath = JarHelper.getJarPath(scriptlet);
            this.script = jarPath + "/" + scriptlet;

            // Create a jruby scripting container and load the cloner script.
            this.logger.info("Kinetic Cloner - initializing");
            // THREADSAFE shares one Ruby runtime across all request threads; each clone builds its
            // own cloner object inside it.
            this.container = new ScriptingContainer(LocalContextScope.THREADSAFE);

            // Loading the script here shows a missing or broken script at startup. cloneTemplate
            // requires it again, and Ruby skips that once the path is loaded.
            this.container.runScriptlet("require '" + script + "'");
            this.logger.info("Kinetic Cloner - initialized");

        }

        catch (FileNotFoundException e) {
            this.logger.error("The cloner script " + script + " could not be found: " + e);
            this.destroy();
        }

        catch (Throwable e) {
            // Both failures are logged but not rethrown, so the servlet still starts. Each later
            // POST then fails inside cloneTemplate and reports the error through the session.
            this.logger.error(this.loggerID + "Exception occurred while initializing the cloner: " + e.toString());
            this.destroy();
        }

    }

    /**
     * GET never starts a clone; it only forwards to the message page.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        if (this.logger.isDebugEnabled()) {
            this.logger.debug(this.loggerID + "HTTP GET request was made for the Kinetic Cloner servlet.");
            this.logger.debug(this.loggerID + "Only POST is supported for Kinetic Cloner - redirect to error page.");
        }
        ServletContext myContext = this.getServletContext();
        RequestDispatcher dispatcher = myContext.getRequestDispatcher("/surveyMessage.jsp");
        dispatcher.forward(request, response);

    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        HttpSession httpSession = null;
        RemedyHandler remedyHandler = null;
        String templateId = null;
        String exportPath = null;
        String newName = null;
        String newCatId = null;
        String newCatName = null;
        String newWebUrl = null;
        String newGuid = null;

        if (this.logger.isDebugEnabled()) {
            this.logger.debug(this.loggerID + "Request received for Kinetic Cloner from IP: " + SurveyUtilities.getRemoteAddr(request) + " and Browser: " + request.getHeader("User-Agent"));
        }
        try {

            // Get the session
            httpSession = Session.validateSession(request);

            // Check authenticity
            Map parameterMap = request.getParameterMap();
            remedyHandler = new RemedyHandler();
            remedyHandler.initialize(parameterMap);

            // Check for the template i'd we're going to clone
            templateId = parameterMap.containsKey("srv") ? ((String[]) parameterMap.get("srv"))[0] : null;

            // Now check for the new name
            newName = parameterMap.containsKey("newName") ? ((String[]) parameterMap.get("newName"))[0] : null;

            // Get the categories if selected
            newCatId = parameterMap.containsKey("newCatId") ? ((String[]) parameterMap.get("newCatId"))[0] : null;
            newCatName = parameterMap.containsKey("newCatName") ? ((String[]) parameterMap.get("newCatName"))[0] : null;

            // And the new weburl
            newWebUrl = parameterMap.containsKey("newWebUrl") ? ((String[]) parameterMap.get("newWebUrl"))[0] : null;

            // And the Guid
            newGuid = parameterMap.containsKey("newGuid") ? ((String[]) parameterMap.get("newGuid"))[0] : null;

            // Only the template id is required. A repeated parameter gives just its first value,
            // and an absent one gives null.
            if (templateId == null || templateId.equals("")) {
                throw new Exception("The instance Id of the template to clone must be provided.");
            }

            // Check to see if the newName is already in use
            boolean exists = false;
            // When a target category is given, the name is checked in that category; otherwise it
            // is checked in the source template's category.
            if (newCatId != null && newCatId.length() > 0) {
                exists = this.templateNameExists(remedyHandler, templateId, newName, newCatId);
            }
            else {
                exists = this.templateNameExists(remedyHandler, templateId, newName);
            }

            // A failed lookup also returns true, so a name that cannot be verified stops the clone
            // with this same message.
            if (exists) {
                throw new Exception("The template name \'" + newName + "\' already exists for the specified category. " + " Please choose a new name for the cloned template.");
            }

            // Export the survey template by instance id
            TemplateExport exporter = new TemplateExport(remedyHandler.getHelperContext(), templateId);
            exporter.setExportDirectory(this.workPath + File.separatorChar);
            // The returned folder holds the export and, below it, the 'cl' clone output, so the
            // one cleanUp in finally removes both.
            exportPath = exporter.runLean();

            // The cloned export goes into a 'cl' subfolder of the export folder
            String clonePath = exportPath + File.separatorChar + "cl";

            // Build the argument list for cloning
            String clonerArgs = buildArguments(exportPath, clonePath, newName, newCatId, newCatName, newWebUrl);

            // Run the cloner
            this.cloneTemplate(clonerArgs);

            // Import the new survey template (clone)
            TemplateImport ti = new TemplateImport(remedyHandler.getHelperContext(), clonePath);
            // Only the cloned copy is imported; the export it came from is deleted in finally.
            ti.runLean();

            // if we're here we were successful
            httpSession.setAttribute("cloneSuccessMessage", "Clone complete.");

        }
        catch (Throwable e) {
            // Errors from cloneTemplate arrive wrapped in an Error, whose message is the cause's
            // toString(), for example "java.lang.RuntimeException: bad hash".
            httpSession.setAttribute("cloneErrorMessage", e.getMessage());
            this.logger.error(this.loggerID + e.getMessage());
        }
        finally {

            // clean up
            this.cleanUp(exportPath);
        }

        // The redirect runs after success and failure alike; clone.jsp learns the outcome only
        // from the session attributes set above.
        String redirectURL = "";
        if (newGuid != null && newGuid.length() > 0) {
            redirectURL = "resources/clone.jsp?srv=" + templateId + "&newGuid=" + newGuid;
        }
        else {
            redirectURL = "resources/clone.jsp?srv=" + templateId;
        }

        try {
            response.sendRedirect(response.encodeRedirectURL(redirectURL));
        }
        catch (IOException ioe) {
            this.logger.error(this.loggerID + ioe.getMessage());
        }

    }

    /**
     * Build the argument Hash used for cloning
     * 
     * @param exportPath
     * @param clonePath
     * @param newName
     * @param newCatId
     * @param newCatName
     * @return
     */
    private String buildArguments(String exportPath, String clonePath, String newName, String newCatId, String newCatName, String newWebUrl) {

        // Replace any backslash with a forward slash
        Matcher matcher = null;
        // The regex \\ matches a single backslash, so C:\work\t1 becomes C:/work/t1 and no
        // backslash acts as an escape inside the single-quoted Ruby literals.
        Pattern pattern = Pattern.compile("\\\\");
        matcher = pattern.matcher(exportPath);
        String export = matcher.replaceAll("/");

        matcher = pattern.matcher(clonePath);
        String clone = matcher.replaceAll("/");

        // With only a name the result is {'loglevel' => 'trace', 'i' => 'C:/work/t1', 'o' =>
        // 'C:/work/t1/cl', 't' => 'Copy'}. Optional keys end with ", " and 't' comes last, so the
        // hash has no trailing comma.
        StringBuffer clonerArgs = new StringBuffer();
        clonerArgs.append("{");

        clonerArgs.append("'loglevel' => 'trace', ");

        if (newCatId != null && newCatId.length() > 0) {
            clonerArgs.append("'c' => '" + escapeRubyString(newCatId) + "', ");

        }
        if (newCatName != null && newCatName.length() > 0) {
            clonerArgs.append("'z' => '" + escapeRubyString(newCatName) + "', ");
        }
        if (newWebUrl != null && newWebUrl.length() > 0) {
            clonerArgs.append("'w' => '" + escapeRubyString(newWebUrl) + "', ");
        }
        clonerArgs.append("'i' => '" + export + "', ");
        clonerArgs.append("'o' => '" + clone + "', ");
        clonerArgs.append("'t' => '" + escapeRubyString(newName) + "'");
        clonerArgs.append("}");

        return clonerArgs.toString();
    }

    /**
     * Escape a value for use inside a single-quoted ruby string literal.
     */
    private static String escapeRubyString(String value) {
        // Backslashes are doubled before quotes are escaped, because the other order would also
        // double the backslash added for each quote. O'Neil becomes O\'Neil and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Escape a value for use inside a double-quoted AR System qualification string.
     */
    private static String escapeQualificationValue(String value) {
        // Each double quote is doubled, so say "hi" becomes say ""hi"". Null is returned as null.
        return value == null ? null : value.replace("\"", "\"\"");
    }

    /**
     * Do the cloning of the template using the jruby script
     * 
     * @param args
     *            - the hash of cloner arguments
     */
    private void cloneTemplate(String args) {

        try {

            this.logger.info(this.loggerID + "Cloning the template with args: " + args);

            this.logger.info("Kinetic Cloner - initializing");
            // This repeats the require from init. Ruby loads a path only once, so this does
            // nothing after a good init and makes a second attempt after a failed one.
            this.container.runScriptlet("require '" + script + "'");
            this.logger.info("Kinetic Cloner - initialized");

            // args is evaluated as Ruby source exactly as given, which is why buildArguments
            // escapes every user value.
            Object cloner = container.runScriptlet("KineticCloner::Cloner.new(" + args + ")");

            // Make the servlet logger available to the ruby script as @logger.
            this.container.put(cloner, "@logger", this.logger);

            // @logger is set only after the constructor returns, so execute can use it but the
            // Ruby initialize cannot.
            this.logger.debug(this.loggerID + "executing cloner...");
            container.callMethod(cloner, "execute");

            this.logger.info(this.loggerID + "Finished cloning template");
        }
        catch (Exception e) {
            this.logger.error(this.loggerID + "There was an error running the Kinetic Cloner...", e);

            // Log the full stack trace, then throw an Error to stop the clone
            this.logger.error(this.loggerID + e.toString());
            StackTraceElement[] stack = e.getStackTrace();
            for (int i = 0; i < stack.length; i++) {
                this.logger.error(this.loggerID + "   " + stack[i].toString());
            }
            // This method declares no checked exceptions, so the failure is rethrown as an Error.
            // doPost catches Throwable and turns it into cloneErrorMessage.
            throw new Error(e);
        }

    }

    /**
     * Remove all files and directories in the specified location.
     * 
     * @param dirName
     *            - The directory to clean
     */
    private void cleanUp(String dirName) {

        // A null or empty path means the export never ran, so there is nothing to remove.
        if (dirName != null && dirName.length() > 0) {
            File dir = new File(dirName);
            if (dir != null) {
                deleteDir(dir);
            }
        }

    }

    /**
     * Check to see if the new template nane is already in use for this category.
     * 
     * @param remedyHandler
     * @param instanceId
     *            - the template insatanceId
     * @param newName
     *            - the new template name
     * @return true - exists : false doesn't exist
     */
    private boolean templateNameExists(RemedyHandler remedyHandler, String instanceId, String newName) {
        String categoryId = null;

        // First get the category
        try {

            // Finds the source template by matching field 179 to instanceId, for example '179' =
            // "T1".
            String qual = "\'179\'" + " = " + "\"" + escapeQualificationValue(instanceId) + "\"";
            SimpleEntry existingTemplate = remedyHandler.getSurveyTemplate(qual);
            categoryId = existingTemplate.getEntryFieldValue(RemedyHandler.CATEGORY_INSTANCE_ID);

        }
        catch (Exception e) {
            this.logger.error(this.loggerID + "Unable to verify existing template name/category " + e.getMessage());
            // If the source category cannot be read, the name counts as taken and the clone is
            // refused.
            return true;

        }

        // Now see if templae with that name aready exists
        return this.checkTemplateName(remedyHandler, newName, categoryId);

    }

    /**
     * Check to see if the new template nane is already in use for this category.
     * 
     * @param remedyHandler
     * @param instanceId
     *            - the template insatanceId
     * @param newName
     *            - the new template name
     * @param categoryId
     *            - the category id
     * @return true - exists : false doesn't exist
     */
    private boolean templateNameExists(RemedyHandler remedyHandler, String instanceId, String newName, String categoryId) {

        // Now see if templae with that name aready exists
        return this.checkTemplateName(remedyHandler, newName, categoryId);

    }

    /**
     * Check to see if any template with this name and category combo exists.
     * 
     * @param remedyHandler
     *            - RemedyHandler
     * @param newName
     *            - the new template name
     * @param categoryId
     *            - the category id
     * @return true - exists : false doesn't exist
     */
    private boolean checkTemplateName(RemedyHandler remedyHandler, String newName, String categoryId) {
        SimpleEntry eTem;
        String qual = "\'" + RemedyHandler.TEMPLATE_NAME_FIELDID + "\'" + " = " + "\"" + escapeQualificationValue(newName) + "\" AND " + "\'" + RemedyHandler.CATEGORY_INSTANCE_ID + "\'" + " = " + "\"" + escapeQualificationValue(categoryId) + "\"";

        try {
            // Any matching entry means the name is taken. Only the not-found error, matched by its
            // exact message text, means the name is free.
            eTem = remedyHandler.getSurveyTemplate(qual);
            if (this.logger.isDebugEnabled()) {
                this.logger.debug(this.loggerID + eTem.getEntryId());
            }
            return true;

        }
        catch (Exception e2) {
            if (e2.getMessage().equals(RemedyHandler.SURVEY_NOT_FOUND_MESSAGE)) {
                return false;
            }
            this.logger.error(this.loggerID + "Unable to verify template name/category: " + e2.getMessage());
            // Any other lookup error also counts as taken, so an unverified name never reaches
            // cloning.
            return true;
        }
    }

    // Deletes all files and subdirectories under dir.
    // Returns true if all deletions were successful.
    // If a deletion fails, the method stops attempting to delete and returns
    // false.
    public static boolean deleteDir(File dir) {
        // Children are deleted first because File.delete fails on a non-empty directory. A plain
        // file skips the loop and is deleted directly.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }

}
