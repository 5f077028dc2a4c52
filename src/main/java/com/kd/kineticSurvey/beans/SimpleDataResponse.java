package com.kd.kineticSurvey.beans;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.arsHelpers.SimpleEntryItems;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.kineticSurvey.servlets.Session;
import com.kd.kineticSurvey.servlets.SimpleDataRequest;
import com.kd.ksr.beans.Template;
import com.kd.ksr.cache.TemplateCache;
import com.kd.ksr.profiling.Profiler;
import com.remedy.arsys.api.ARException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/** Handles the data requests and presents the output. 
 * The request is described by a data request record, looked up by the
 * dataRequestId parameter.
 *
 * Fields to show and sort fields are given as ID;Name,ID2;Name2 ...
 * A display page names a jsp page under /resources/partials/
 *
**/
public class SimpleDataResponse {

    /** The form name. **/
    private String formName = "";

    /** The qualification to use in the request. **/
    private String qualification = "";

    /** The fields to show in the result set. **/
    private String fieldsToShow = "";

    /** The name of the jsp page to show. **/
    private String displayPage = "";

    /** The max entries the request should return. **/
    private int maxEntries = 0;

    /** The sortByFields as an array. **/
    private String[] sortByFieldsArray;

    /** The fields used primarily for Get List. **/
    private String[] fieldIds;

    /** The fields as a map. **/
    private Map fieldNames;

    /** The Request name. **/
    private String requestName;

    /** The template id. **/
    private String templateId;

    /** The session id. **/
    private String sessionId;

    /** The parameter map. **/
    private Map parameterMap;

    /** The data request id. **/
    private String dataRequestId;

    /** The data request form name. **/
    private String DATA_REQUEST_FORM = "KS_SRV_SimpleDataRequest";

    /** The context. **/
    private HelperContext myContext;

    /** The dataRequest Record. **/
    private SimpleEntry dataRequestRecord;

    /** Whether we are in testing mode. **/
    private boolean testingMode = false;

    /** The remedy handler. **/
    private RemedyHandler remedyHandler;

    /** The order: 1 ascending, 2 descending. **/
    private int orderInt = 1;

    /** Whether to use precision helper. **/
    private boolean useGetList = false;

    /** The encoding type to use.**/
    private String encType = "UTF-8";

    /** The request. **/
    private HttpServletRequest request;
    
    /** The response. **/
    private HttpServletResponse response;
    
    /** The Logger. **/
    private Logger logger;

    public SimpleDataResponse(HttpServletRequest request,
            HttpServletResponse response) {
        super();
        this.request = request;
        this.response = response;
        logger = SurveyLogger.getLogger();
        parameterMap = request.getParameterMap();
        dataRequestId = Session.getEncodedRequestParameter(request, "dataRequestId");
    }

    /* Process the entire request below */

    public void processRequest(UserContext userContext) throws Exception {
        try {

            /* General setup */
            requestName = Session.getEncodedRequestParameter(request, "requestName");

            /* Do validation */
            if (templateId == null || templateId.trim().length() == 0) {
                throw new Exception(
                        "A valid template id must be initialized before processing");
            }

            if (dataRequestId == null || dataRequestId.trim().length() == 0) {
                throw new Exception(
                        "A data request id must be initialized before processing");
            }

            Profiler.start("SimpleDataResponse#processRequest");
            logger.info("Beginning Request Processing.  Data Request ID:" + dataRequestId
                    + ".  Template ID: " + templateId + ". Request Name:" + requestName);

            /* Handle file downloads */
            if (dataRequestId.equalsIgnoreCase(SimpleDataRequest.ATTACHMENT_FLAG)
                    || dataRequestId.equalsIgnoreCase(SimpleDataRequest.ATTACHMENT_FLAG_EXTERNAL)) {
                createFileDownload(response, userContext);
                // The profiler is stopped here because returning skips the stop at the end of the
                // method.
                Profiler.stop("SimpleDataResponse#processRequest");
                return;
            } else {

                /* Prepare for data production */
                if (myContext == null) {
                    myContext = RemedyHandler.getDefaultHelperContext(getTimezoneOffset());
                }

                // This is always true, because empty ids were rejected above. prepareRequest loads
                // the request record and fills formName, qualification, maxEntries, the sort
                // fields and fieldsToShow. The parsing below depends on those values.
                if (dataRequestId.trim().length() > 0) {
                    prepareRequest(getDataRequestRecord(), userContext);
                }

                /* Parse the fields to display */
                if (fieldsToShow != null && fieldsToShow.trim().length() > 0) {
                    String[] fields = fieldsToShow.split(",");
                    fieldNames = new Hashtable(fields.length);
                    for (int i = 0; i < fields.length; i++) {
                        // Each entry must contain ';', as in "536870913;Name". Without it, indexOf
                        // returns -1 and substring throws; the outer catch then reports the
                        // exception as an error document.
                        String fieldId = fields[i].substring(0, fields[i].indexOf(';'));
                        String fieldName = fields[i].substring(fields[i].indexOf(';') + 1,
                                fields[i].length());
                        fieldNames.put(fieldId.trim(), fieldName.trim());
                    }
                }

                /* Get the context for processing */
                if (userContext != null) {
                    // The context set up earlier from the default helper is replaced here by the
                    // user's context. It is used only for the data request record lookup, which
                    // always runs under the default context. A null user or a user without a
                    // context is rejected before any data query.
                    myContext = userContext.getArContext();
                    if (myContext == null) {
                        throw new Exception(
                                "You must login to the application before performing this request.");
                    }
                } else {
                    throw new Exception(
                            "You must login to the application before performing this request.");
                }

                myContext.setTimezoneOffset(getTimezoneOffset());
                List results = null;

                /* Process the request and return the results */
                try {
                    // When Get List throws an ARException, the same request runs again through the
                    // plain ArsHelper path. Any other exception skips that retry and goes straight
                    // to the error document.
                    results = getDataRecords(isUseGetList());
                } catch (ARException are) {
                    logger.warn("Unable to use Get List for SDR " + dataRequestId
                            + ", failing over to Get Entry.");
                    results = getDataRecords(false);
                }

                if (displayPage != null && displayPage.length() > 0) {
                    if (!displayPage.endsWith(".jsp")) {
                        displayPage = displayPage + ".jsp";
                    }
                    String url = "/resources/partials/" + displayPage;
                    RequestDispatcher dispatcher = request.getRequestDispatcher(url);

                    if (logger.isDebugEnabled()) {
                        logger.debug("Dispatching simpleDataRequest: " + url);
                    }
                    request.setAttribute("resultsList", results);
                    dispatcher.forward(request, response);
                } else {
                    createXMLResultsDocument(results, response);
                }
            }
        } catch (Exception e) {
            // Every failure, including validation failures, is turned into an XML error document
            // instead of being thrown.
            createErrorXMLDocument(e);
        }

        Profiler.stop("SimpleDataResponse#processRequest");
    }

    /* Accessor / Mutators / Utility below */

    /** Sets the display page name. **/
    public void setDisplayPage(String displayPageName) {
        this.displayPage = displayPageName;
    }

    /**
     * Gets the display page name
     * 
     * @return the display page name.
     */
    protected String getDisplayPage() {
        return this.displayPage;
    }

    public void setUseGetList(boolean useGetList) {
        this.useGetList = useGetList;
    }

    protected boolean isUseGetList() {
        return useGetList;
    }

    public void setMyContext(HelperContext myContext) {
        this.myContext = myContext;
    }

    protected HelperContext getMyContext() {
        return myContext;
    }

    protected RemedyHandler getRemedyHandler() {
        return remedyHandler;
    }

    public String getTemplateId() {
        return templateId;
    }

    protected void setDataRequestRecord(SimpleEntry drr) {
        this.dataRequestRecord = drr;
        if (dataRequestRecord != null) {
            // Any non-blank value in this field turns on testingMode. A null record leaves the
            // flag as it was.
            String inTestMode = dataRequestRecord.getEntryFieldValue("700000037");
            if (inTestMode != null && inTestMode.trim().length() > 0) {
                testingMode = true;
            }
        }
    }

    /**
     * Sets the template id.
     * 
     * @param templateId the template id.
     */
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    /**
     * Sets the session id.
     * 
     * @param sessionId the session id.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Gets the session id.
     * 
     * @return the session id.
     */
    protected String getSessionId() {
        return sessionId;
    }

    /**
     * Sets the remedy handler for the response.
     * 
     * @param remedyHandler the remedy handler
     */
    public void setRemedyHandler(RemedyHandler remedyHandler) {
        this.remedyHandler = remedyHandler;
    }

    /* Helper Methods Below */

    /**
     * Ensures that this user is allowed to ask for the given request
     * 
     * @param templateId the template id to make sure user is going after
     * @return true if valid, false if not
     */
    public boolean validateCorrectTemplate(String templateId) throws Exception {
        boolean valid = false;
        SimpleEntry requestRecord = getDataRequestRecord();
        if (requestRecord != null) {
            // This throws NullPointerException if the record has no template field value.
            if (requestRecord.getEntryFieldValue("700001001").equals(templateId)) {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Gets the data request record for this request.
     * 
     * @return a valid data request record
     * @exception Exception if there is a problem retrieving the request.
     */
    public SimpleEntry getDataRequestRecord() throws Exception {
        // The record is fetched once per instance and cached; later calls, including
        // validateCorrectTemplate, reuse it.
        if (dataRequestRecord == null) {
            Profiler.start("SimpleDataResponse#getDataRequestRecord");
            ArsHelper resultHelper = new ArsHelper(
                    RemedyHandler.getDefaultHelperContext(getTimezoneOffset()),
                    DATA_REQUEST_FORM);
            String qual = "'179'=\"" + SurveyUtilities.sanitizeParam(dataRequestId)
                    + "\" AND 'Status' = \"Active\"";
            List result = resultHelper.doGetSimpleEntryList(qual);

            // An unknown or inactive id gives no list or an empty one. Only the first match is used.
            if (result == null || result.isEmpty()) {
                throw new Exception("Failed to retrieve a valid request with ID: " + dataRequestId);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("AH: qual [" + qual + "] on form [" + DATA_REQUEST_FORM
                            + "] resulted in [" + result.size() + "] entries.");
                }

                setDataRequestRecord((SimpleEntry) result.get(0));
                // The template id always comes from the stored record. This overwrites any id set
                // by the caller, so processRequest's template check sees the record's value once
                // this has run.
                setTemplateId(getDataRequestRecord().getEntryFieldValue("700001001"));
                Profiler.stop("SimpleDataResponse#getDataRequestRecord");
            }
        }
        return dataRequestRecord;
    }

    /**
     * Retrieves the data records that match the current request information.
     * 
     * @return a list of simple entry results
     * @exception Exception if there is a problem retrieving the records.
     */
    private List getDataRecords(boolean useGetList) throws Exception {
        Profiler.start("SimpleDataResponse#getDataRecords");
        Profiler.setAttribute("Use Get List", String.valueOf(useGetList));

        /* See if we should try to use precision helper */
        List results = null;
        if (!useGetList) {
            ArsHelper ah = new ArsHelper(myContext, formName);
            ah.setMaxRecords(maxEntries);

            if (sortByFieldsArray != null && sortByFieldsArray.length > 0) {
                results = ah.doGetSimpleEntryList(qualification, sortByFieldsArray,
                        orderInt);
            } else {
                results = ah.doGetSimpleEntryList(qualification);
            }

            if (logger.isDebugEnabled()) {
                if (results != null && results.size() > 0) {
                    logger.debug("AH: SimpleDataRequest (" + dataRequestId + ") - qual ["
                            + qualification + "] on form [" + formName + "] resulted in ["
                            + results.size() + "] entries.");
                } else {
                    logger.debug("AH: SimpleDataRequest (" + dataRequestId + ") - qual ["
                            + qualification + "] on form [" + formName
                            + "] resulted in zero entries.");
                }
            }
        } else {
            ArsPrecisionHelper aph = new ArsPrecisionHelper(myContext);
            SimpleEntry[] arr = aph.getSimpleEntryList(formName, qualification, fieldIds,
                    sortByFieldsArray, maxEntries, 0L, orderInt);
            // An empty array gives a null result, the same as the ArsHelper path returning
            // nothing. createXMLResultsDocument then reports "No results found".
            if (arr != null && arr.length > 0) {
                results = Arrays.asList(arr);
                if (logger.isDebugEnabled()) {
                    logger.debug("APH: SimpleDataRequest (" + dataRequestId + ") - qual ["
                            + qualification + "] on form [" + formName + "] resulted in ["
                            + arr.length + "] entries.");
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("APH: SimpleDataRequest (" + dataRequestId + ") - qual ["
                            + qualification + "] on form [" + formName
                            + "] resulted in zero entries.");
                }
            }
        }
        Profiler.stop("SimpleDataResponse#getDataRecords");
        return results;
    }

    /**
     * Prepares to handle the incoming request and data.
     * 
     * @param requestRecord A SimpleEntry representing the data request record .
     * @param userContext A UserContext object for the current user
     * @exception Exception if there is a problem with the request.
     */
    private void prepareRequest(SimpleEntry requestRecord, UserContext userContext)
            throws Exception {
        Profiler.start("SimpleDataResponse#prepareRequest");

        try {
            formName = requestRecord.getEntryFieldValue("600000300");
            qualification = requestRecord.getEntryFieldValue("700000034");
            // A missing or non-numeric max entries value throws NumberFormatException and aborts
            // the request.
            maxEntries = Integer.parseInt(requestRecord.getEntryFieldValue("700007040"));

            /* Replace any $USER$ with the username */
            String userName = "";
            if (userContext != null) {
                userName = userContext.getUserName();
            }
            // The regex matches the text "$\USER$" with a literal backslash, not "$USER$". The
            // userName is quoted, so a '$' or '\' in it is taken as it is.
            qualification = qualification.replaceAll("\\$\\\\USER\\$", Matcher.quoteReplacement(userName));

            /* Replace any other values */
            qualification = SurveyUtilities.substituteFormValues(qualification, parameterMap);

            /* Parse the sort by fields */
            String sortByFields = requestRecord.getEntryFieldValue("700007050");
            fieldsToShow = requestRecord.getEntryFieldValue("700007034");

            if (sortByFields != null && sortByFields.trim().length() > 0) {
                sortByFieldsArray = sortByFields.split(",");
                for (int j = 0; j < sortByFieldsArray.length; j++) {
                    sortByFieldsArray[j] = sortByFieldsArray[j].substring(0,
                            sortByFieldsArray[j].indexOf(';')).trim();
                }

                String order = requestRecord.getEntryFieldValue("700007051");
                // Any value other than "DESCENDING" (case-insensitive) keeps orderInt at 1, which
                // is ascending. The order is only read when sort fields exist.
                if (order != null && order.toUpperCase().equals("DESCENDING")) {
                    orderInt = 2;
                }
            } else {
                // An empty array, not null, means no sorting. getDataRecords then uses the
                // unsorted call.
                sortByFieldsArray = new String[0];
            }

            if (fieldsToShow != null && fieldsToShow.trim().length() > 0) {
                // fieldIds is used only on the Get List path. If fieldsToShow is empty, it stays
                // null.
                fieldIds = fieldsToShow.split(",");
                for (int l = 0; l < fieldIds.length; l++) {
                    fieldIds[l] = fieldIds[l].substring(0,
                            fieldIds[l].indexOf(';')).trim();
                }
            }

            // If this is null, the replaceAll above would already have thrown
            // NullPointerException. When the check is reached, qualification is set to "1=2", a
            // condition that matches nothing, before throwing.
            if (qualification == null) {
                qualification = "1=2";
                throw new Exception(
                        "Failed to create a valid qualification.  Check your parameters.");
            }
        } catch (Exception e) {
            throw e;
        }

        Profiler.stop("SimpleDataResponse#prepareRequest");
    }

    /**
     * Creates a file download in the given HttpServletResponse for the
     * requested attachment.
     * 
     * @param response the HttpServletResponse to put the file download in.
     * @param userContext A UserContext object for the current user
     * @exception Exception if there is a problem with the request.
     */
    private void createFileDownload(HttpServletResponse response, UserContext userContext)
            throws Exception {
        Profiler.start("SimpleDataResponse#createFileDownload");

        String fileName = Session.getEncodedRequestParameter(request, "fileName");
        File file = getAttachmentFile(userContext);

        if (file != null && file.exists()) {
            int length = 0;
            response.setContentType("application/x-download");
            response.setCharacterEncoding(encType);
            response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName
                    + "\"");
            // The cast truncates sizes above Integer.MAX_VALUE bytes, and the declared length
            // would then be wrong.
            response.setContentLength((int) file.length());
            OutputStream out = response.getOutputStream();
            DataInputStream in = null;

            try {
                byte[] bbuf = new byte[1024];
                in = new DataInputStream(new FileInputStream(file));
                while ((in != null) && ((length = in.read(bbuf)) != -1)) {
                    out.write(bbuf, 0, length);
                }
                out.flush();
                in.close();
                out.close();
            } catch (Exception e) {
                // Headers and part of the body may already be sent, so this error document can end
                // up mixed into the download.
                if (in != null) in.close();
                createErrorXMLDocument(e);
            }
        } else {
            createErrorXMLDocument(new Exception("An error has occurred.  The file "
                    + fileName + " could not be found."));
        }

        Profiler.stop("SimpleDataResponse#createFileDownload");
    }

    /**
     * Retrieves the attachment file for the data request.
     * 
     * @param userContext the user context of the current user
     * @exception Exception if there is a problem with the request.
     */
    private File getAttachmentFile(UserContext userContext) throws Exception {
        Profiler.start("SimpleDataResponse#getAttachmentFile");

        String questionId = Session.getEncodedRequestParameter(request, "questionId");
        Session.getEncodedRequestParameter(request, "fileName");
        // The question id is URL-decoded a second time before it becomes a path segment, so
        // encoded separators or dots only show up after this call; the containment check below
        // runs on the decoded result.
        String questionStr = URLDecoder.decode(questionId, encType);
        String sessionStr = getSessionId();

        String path = RemedyHandler.FULL_PATH_TO_CONTEXT + "work";
        File saveDir = new File(path);
        File sessionDir = new File(saveDir.getAbsolutePath() + File.separatorChar + sessionStr);
        path = saveDir.getAbsolutePath() + File.separatorChar + sessionStr
                + File.separatorChar + questionStr;

        File pathDir = new File(path);
        // Canonical paths resolve ".." and symbolic links, so a questionId or session id that
        // climbs out of the work directory yields null here instead of a file. Both checks are
        // needed: the session directory must sit under work, and the question path under the
        // session directory.
        if (!isWithinDirectory(saveDir, sessionDir) || !isWithinDirectory(sessionDir, pathDir)) {
            Profiler.stop("SimpleDataResponse#getAttachmentFile");
            return null;
        }
        // Only the first file listed is served. The listing order is not fixed, so a question
        // directory is expected to hold at most one file.
        File[] files = pathDir.listFiles();
        File file = null;

        if (files != null && files.length > 0) {
            file = files[0];
        }

        // Check here to see if file has been downloaded
        if (file == null || !file.exists()) {

            /* Setup a new context */
            if (userContext != null) {
                myContext = userContext.getArContext();
            } else {
                myContext = RemedyHandler.getDefaultHelperContext(getTimezoneOffset());
            }

            setRemedyHandler(new RemedyHandler(getMyContext()));
            String answerId = getRemedyHandler().getAnswerInstanceID(sessionStr,
                    questionStr);

            if (answerId != null && answerId.length() > 0) {
                if (!pathDir.exists()) {
                    pathDir.mkdirs();
                }

                if (file == null) {
                    // The name given here is a placeholder target for the download call. After the
                    // download the directory is listed again and its first entry is used, whatever
                    // name it ended up with.
                    file = new File(pathDir + File.separator + "myfile.txt");
                }

                getRemedyHandler().downloadAttachment(answerId, file.getAbsolutePath());
                files = pathDir.listFiles();
                // If the download wrote nothing, the placeholder File is returned and the caller's
                // exists() check turns that into the "could not be found" error document.
                if (files.length > 0) {
                    file = files[0];
                }
            }
        }

        Profiler.stop("SimpleDataResponse#getAttachmentFile");
        return file;
    }

    /**
     * Checks whether the candidate lies below the given base directory.
     */
    private static boolean isWithinDirectory(File base, File candidate) throws IOException {
        String basePath = base.getCanonicalPath();
        // The trailing separator stops a sibling with a longer name from passing the prefix test;
        // "/a/work" must not accept "/a/workX". A path equal to the base itself also fails,
        // because its canonical form has no trailing separator.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return candidate.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Creates the result XML document from the given list of results, then places
     * them in the given HttpServletResponse.
     * 
     * @param results A set of valid SimpleEntry results.
     * @param response the HttpServletResponse to put the results in.
     * @exception Exception if there is a problem with the request.
     */
    private void createXMLResultsDocument(List results, HttpServletResponse response)
            throws Exception {
        // A null list becomes an error document rather than an empty <result>. An empty but
        // non-null list produces a result with no records.
        if (results == null) {
            throw new Exception("No results found");
        }
        Profiler.start("SimpleDataResponse#createXMLResultsDocument");

        response.setContentType("text/xml");
        response.setCharacterEncoding(encType);
        response.addHeader("Cache-Control", "no-cache, no-store");
        response.addHeader("Pragma", "no-cache");
        response.addDateHeader("Expires", 0);
        PrintWriter out = response.getWriter();

        out.println("<?xml version=\"1.0\" encoding=\"" + encType + "\"?>");
        out.println("<result>");
        out.println("<requestName>"
                + (requestName == null ? null : SurveyUtilities.encodeXMLContent(requestName))
                + "</requestName>");
        out.println("<errorMessage></errorMessage>");

        Iterator itr = results.iterator();
        while (itr.hasNext()) {
            SimpleEntry entry = (SimpleEntry) itr.next();
            out.println("<record>");

            Hashtable entryItems = entry.getEntryItems();

            // Output follows the fieldNames keys, so fieldsToShow must be non-empty when no
            // display page is set. Hashtable iteration order means field order is not stable
            // between requests.
            Iterator itemItr = fieldNames.keySet().iterator();
            while (itemItr.hasNext()) {
                String key = (String) itemItr.next();
                // Entry items are keyed by field id strings, matching the trimmed ids from
                // fieldsToShow.
                SimpleEntryItems field = (SimpleEntryItems) entryItems.get(key);
                String fieldName = (String) fieldNames.get(key);
                String value = "";
                if (field == null || field.getValue() == null) {
                    value = "";
                } else {
                    value = field.getValue().toString();
                }

                // Fix up the field name and values for XML output
                fieldName = SurveyUtilities.encodeXMLContent(fieldName);
                value = SurveyUtilities.encodeXMLContent(value);

                out.print("<field id=\"" + fieldName + "\">");
                out.print(value);
                out.println("</field>");
            }
            out.println("</record>");
        }

        out.println("</result>");
        Profiler.stop("SimpleDataResponse#createXMLResultsDocument");
    }

    /**
     * Writes an XML error document describing the given exception to the
     * response.
     * 
     * @param e the exception thrown
     */
    public void createErrorXMLDocument(Exception e) {
        try {
            logger.info("An invalid data request was received: " + e.getMessage() + " IP: "
                    + SurveyUtilities.getRemoteAddr(request));

            response.setContentType("text/xml");
            response.setCharacterEncoding(encType);
            response.addHeader("Cache-Control", "no-cache, no-store");
            response.addHeader("Pragma", "no-cache");
            response.addDateHeader("Expires", 0);
            PrintWriter out = response.getWriter();

            out.println("<?xml version=\"1.0\" encoding=\"" + encType + "\"?>");
            out.println("<result>");
            out.println("<requestName>"
                    + (requestName == null ? null : SurveyUtilities.encodeXMLContent(requestName))
                    + "</requestName>");

            // The match is on the exact class name, so subclasses of ARException take the
            // getMessage branch. ARException is reported through toString instead.
            if (e.getClass().getName().equals("com.remedy.arsys.api.ARException")) {
                String message = ((ARException) e).toString();
                out.println("<errorMessage>"
                        + (message == null ? null : SurveyUtilities.encodeXMLContent(message))
                        + "</errorMessage>");
            } else {
                String message = e.getMessage();
                out.println("<errorMessage>"
                        + (message == null ? null : SurveyUtilities.encodeXMLContent(message))
                        + "</errorMessage>");
            }

            out.println("</result>");
        } catch (Exception ex) {
            // If the response was already committed, for example by a forward or a partial
            // download, writing here fails and the error is only printed.
            ex.printStackTrace();
        }
    }

    /**
     * Validates whether this request requires authentication or not.
     * 
     * @return true if authentication required; false otherwise.
     */
    public boolean templateRequiresAuthorization() throws Exception {
        Profiler.start("SimpleDataResponse#templateRequiresAuthorization");

        HttpSession httpSession = Session.validateSession(request);
        // Whether a template requires authentication is cached in the HTTP session, keyed by the
        // template id, so the lookup runs once per session and template.
        Boolean authRequired = (Boolean) httpSession.getAttribute(getTemplateId());

        if (authRequired == null) {
            SimpleEntry entry = null;
            Template template = TemplateCache.getTemplateByInstanceId(getTemplateId());
            if (template != null) {
                entry = template.getEntry();
            } else {
                entry = RemedyHandler.getAuthenticationTemplateFields(getTemplateId());
            }

            // Any non-blank value in the authentication field means authentication is required. If
            // the template entry is null, this line throws.
            if (entry.getEntryFieldValue(RemedyHandler.AUTHENTICATION_REQUIRED) != null
                    && entry.getEntryFieldValue(RemedyHandler.AUTHENTICATION_REQUIRED)
                            .trim()
                            .length() > 0) {
                authRequired = Boolean.TRUE;
            } else {
                authRequired = Boolean.FALSE;
            }

            httpSession.setAttribute(getTemplateId(), authRequired);
        }

        Profiler.stop("SimpleDataResponse#templateRequiresAuthorization");
        return authRequired.booleanValue();
    }

    /**
     * @return the client defined timezone offset setting from the session, 0 if
     *         none is set
     */
    private int getTimezoneOffset() {
        HttpSession session = Session.validateSession(request);
        Integer tz = (Integer) session.getAttribute("tzOffset");
        if (tz == null) {
            // With no offset in the session, 0 is used.
            tz = new Integer(0);
        }
        return tz.intValue();
    }
}
