/*
 * Answers GET requests for bridge data. Each request builds a KsrBridgeConnector from the session
 * user's AR context and the formId parameter. With no source, or the custom source, it reads
 * action, model, qualification, attributes and bracketed parameter and metadata names, runs count,
 * retrieve or search, and writes JSON. Any other source loads a bridged resource by id, checks
 * that its source matches, fills its parameter templates from request values, and writes an XML
 * menu or set-fields result. Unauthorized connector failures from that path become a 401; other
 * failures become a plain-text 500.
 */
package com.kd.ksr.servlets;

import com.kd.arsHelpers.HelperContext;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.kineticSurvey.servlets.Session;
import com.kd.ksr.bridges.BridgeConnectorUnauthorizedException;
import com.kd.ksr.bridges.KsrBridgeConnector;
import com.kd.ksr.bridges.KsrResourceAdapter;
import com.kd.ksr.bridges.beans.BridgedResource;
import com.kd.ksr.bridges.beans.BridgedResourceParameter;
import com.kd.ksr.datasources.BridgedDataSource;
import com.kineticdata.bridges.BridgeConnector;
import com.kineticdata.bridges.Count;
import com.kineticdata.bridges.Record;
import com.kineticdata.bridges.RecordList;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class BridgeDataRequest extends HttpServlet {
    private static Logger logger = SurveyLogger.getLogger();

    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        try {

            // The default context, not the user's, is what the set-fields-external branch uses to
            // read the field map.
            HelperContext defaultContext = RemedyHandler.getDefaultHelperContext();

            HttpSession session = Session.validateSession(req);
            UserContext userContext = (UserContext) session.getAttribute("UserContext");
            
            // Stays null when the session holds no UserContext, and the connector is then built
            // with a null context.
            HelperContext context = null;
            if (userContext != null) {
                context = userContext.getArContext();
            }

            String formId = req.getParameter("formId");
            String source = req.getParameter("source");
            BridgeConnector connector = new KsrBridgeConnector(context, formId);
            KsrResourceAdapter resourceAdapter = KsrResourceAdapter.createAdapter();
            
            String content = null;

            // A missing source parameter is handled as the custom JSON request.
            if (source == null || BridgedDataSource.SOURCE_CUSTOM.equals(source)) {
                String action = req.getParameter("action");
                String model = req.getParameter("model");
                String qualification = req.getParameter("qualification");
                
                String[] attributes = null;
                Map<String,String> parameters = new LinkedHashMap<String,String>();
                Map<String,String> metadata = new LinkedHashMap<String,String>();
                
                String attributeString = req.getParameter("attributes");
                if (attributeString != null) {
                    // Splits on commas only, without trimming, so "a, b" yields "a" and " b"; with
                    // no attributes parameter the connector receives null.
                    attributes = attributeString.split(",");
                }
                
                // Only names of the form parameter["X"] or metadata["X"] are picked up, with X as
                // the key: parameter["Last Name"]=Smith puts "Last Name" -> "Smith" into
                // parameters. Names that don't match are ignored, and the LinkedHashMaps keep the
                // request's order.
                for (String parameterName : req.getParameterMap().keySet()) {
                    Pattern pattern = Pattern.compile("(parameter|metadata)\\[\\\"(.+?)\\\"\\]");
                    Matcher matcher = pattern.matcher(parameterName);
                    while (matcher.find()) {
                        if ("parameter".equals(matcher.group(1))) {
                            parameters.put(matcher.group(2), req.getParameter(parameterName));
                        } else if ("metadata".equals(matcher.group(1))) {
                            metadata.put(matcher.group(2), req.getParameter(parameterName));
                        }
                    }
                }
                
                try {
                    Map<String,Object> output = new LinkedHashMap<String,Object>();
                    
                    // Every supported action fills the same three keys, with the connector
                    // result's JSON form under "data".
                    if ("count".equals(action)) {
                        Count count = connector.count(model, qualification, parameters, metadata);
                        
                        output.put("responseCode", (long) 200);
                        output.put("responseMessage", "OK");
                        output.put("data", count.toJsonObject());
                    }
                    else if ("retrieve".equals(action)) {
                        Record record = connector.retrieve(model, qualification, parameters, metadata, attributes);
                        
                        output.put("responseCode", (long) 200);
                        output.put("responseMessage", "OK");
                        output.put("data", record.toJsonObject());
                    }
                    else if ("search".equals(action)) {
                        RecordList list = connector.search(model, qualification, parameters, metadata, attributes);
                        
                        output.put("responseCode", (long) 200);
                        output.put("responseMessage", "OK");
                        output.put("data", list.toJsonObject());
                    }
                    else {
                        // Thrown inside the inner try, so an unknown or missing action still
                        // returns a JSON body with responseCode 500.
                        throw new IllegalArgumentException("The '" + action + "' " +
                                "action is not supported.  Please use count, " +
                                "retrieve, or search.");
                    }
                    // Written only after a branch succeeds, so a failed call never leaves a
                    // partial success body before the error body.
                    writeJsonResponse(resp, JSONObject.toJSONString(output));
                }
                catch (Exception e) {
                    // Falls back to toString when the exception has no message, so the header and
                    // the JSON message always carry some text.
                    String message = e.getMessage();
                    if (message == null) {
                        message = e.toString();
                    }
                    logger.error("There was a problem executing the custom Bridge Data Request.", e);
                    
                    Map<String,Object> output = new LinkedHashMap<String,Object>();
                    output.put("responseCode", (long) 500);
                    output.put("responseMessage", message);
                    
                    // Headers are added before the body is written, while the response is not yet
                    // committed. The HTTP status is left at its default, so clients read the
                    // outcome from responseCode.
                    resp.addHeader("X-Error-Message", message);
                    resp.addHeader("X-Error-Type", e.getClass().getName());
                    writeJsonResponse(resp, JSONObject.toJSONString(output));
                }
                
            } else {
                String bridgedResourceId = req.getParameter("bridgedResourceId");
                BridgedResource bridgedResource = resourceAdapter.getBridgedResourceById(bridgedResourceId);

                // Both failures throw to the outer catch and come back as a plain-text 500, not as
                // JSON.
                if (bridgedResource == null) {
                    throw new IllegalArgumentException("The requested bridged resource event does not exist.");
                } else if (!source.equals(bridgedResource.getSource())) {
                    throw new IllegalArgumentException("The requested bridged resource event source (" + source + ") does not match " +
                        "the actual bridged event source (" + bridgedResource.getSource() + ").");
                }

                List<BridgedResourceParameter> bridgedResourceParameters = resourceAdapter.getBridgedResourceParameters(bridgedResourceId);
                Map<String,String> parameters = new LinkedHashMap<String,String>();

                // Matches tokens like <FLD>X;Y;Z</FLD>. The last two segments cannot hold
                // semicolons, so group 2 is always the second-to-last segment: <FLD>a;b;c;d</FLD>
                // gives group 2 = "c". That segment is the request parameter name whose value
                // replaces the whole token.
                Pattern pattern = Pattern.compile("<FLD>(.+?);([^;]+?);([^;]+?)</FLD>");
                Matcher matcher;
                for (BridgedResourceParameter bridgedResourceParameter : bridgedResourceParameters) {
                    // A fresh buffer per parameter; appendTail copies the text after the last
                    // token, so a template without tokens passes through unchanged. Example:
                    // "Id=<FLD>X;Y;Z</FLD>" with request Y=42 becomes "Id=42".
                    StringBuffer buffer = new StringBuffer();
                    matcher = pattern.matcher(bridgedResourceParameter.getParameterValue());
                    while (matcher.find()) {
                        String value = req.getParameter(matcher.group(2));
                        // A missing request value replaces the token with an empty string rather
                        // than leaving the token in place.
                        if (value == null) {
                            value = "";
                        }
                        // quoteReplacement keeps "$" and "\" in user input literal instead of
                        // being read as group references.
                        matcher.appendReplacement(buffer, Matcher.quoteReplacement(value));
                    }
                    matcher.appendTail(buffer);
                    parameters.put(bridgedResourceParameter.getParameterName(), buffer.toString());
                }

                if (BridgedDataSource.SOURCE_POPULATE_MENU.equals(source)) {
                    // The set drops the duplicate when the label and value attributes are the
                    // same, so the array holds one or two names in label-then-value order.
                    Set<String> attributeSet = new LinkedHashSet<String>();
                    attributeSet.add(bridgedResource.getLabelAttribute());
                    attributeSet.add(bridgedResource.getValueAttribute());
                    String[] attributes = attributeSet.toArray(new String[attributeSet.size()]);

                    RecordList records = connector.search(bridgedResource.getModelName(),
                        bridgedResource.getQualificationName(), parameters, attributes);

                    content = buildPopulateMenuResponse(records, attributes);
                }

                else if (BridgedDataSource.SOURCE_SET_FIELDS_EXTERNAL.equals(source)) {
                    // Attribute names come from the attribute["..."] references in the form's
                    // field map, so only the attributes the form will use are requested.
                    String[] attributes = getSetFieldsExternalAttributes(defaultContext, formId, bridgedResource.getSourceId());

                    // Single fetches one record with retrieve; Multiple fetches a list with
                    // search; any other type throws and ends as a plain-text 500.
                    if ("Single".equals(bridgedResource.getQualificationType())) {
                        Record record = connector.retrieve(bridgedResource.getModelName(),
                            bridgedResource.getQualificationName(), parameters, attributes);
                        content = buildSetFieldsExternalResponse(record, attributes);
                    } else if ("Multiple".equals(bridgedResource.getQualificationType())) {
                        RecordList list = connector.search(bridgedResource.getModelName(),
                            bridgedResource.getQualificationName(), parameters, attributes);
                        content = buildSetFieldsExternalResponse(list, attributes);
                    } else {
                        throw new UnsupportedOperationException("The qualification type specified by the bridged resource (" +
                            bridgedResource.getQualificationType() + ") is not supported.  Supported types include " +
                            "Single and Multiple.");
                    }
                }
                // If the source matched neither branch, content is still null when it reaches
                // here.
                writeXmlResponse(resp, content);
            }
        }

        catch (BridgeConnectorUnauthorizedException e) {
            // Only exceptions that reach the outer handlers get here; the custom branch's inner
            // catch answers its own connector failures as JSON.
            writeUnauthorizedResponse(req, resp);
        }

        catch (Exception e) {
            logger.error("There was a problem executing a bridged data request.", e);
            writeErrorResponse(req, resp, e);
        }
    }

    /**
     * <p>This method builds the XML response to be written out as the response to the user's bridge data request.</p>
     * @param records - The RecordList object containing the results from executing the query.
     */
    private String buildPopulateMenuResponse(RecordList records, String[] attributes) {
        // Emits one record element per result, and within it one field element per attribute in
        // array order, with names and values XML-encoded. An empty list yields a result with no
        // records and an empty errorMessage.
        StringBuilder builder = new StringBuilder();

        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        builder.append("<result>\n");
        builder.append("<requestName>attachMenu</requestName>\n");
        builder.append("<errorMessage></errorMessage>\n");

        for (Record record : records) {
            builder.append("<record>\n");
            for (String attribute : attributes) {
                builder.append("<field id=\"").append(SurveyUtilities.encodeXMLContent(attribute)).append("\">");
                builder.append(SurveyUtilities.encodeXMLContent(record.get(attribute)));
                builder.append("</field>\n");
            }
            builder.append("</record>\n");
        }
        builder.append("</result>\n");

        return builder.toString();
    }


    /**
     * <p>This method builds the XML response to be written out as the response to the user's bridge data request.</p>
     * @param record - The Record object containing the results from executing the query.
     */
    private String buildSetFieldsExternalResponse(Record record, String[] attributes) {
        // When the record does not exist, the response carries "No results found" and no record
        // element; otherwise one record with a field per attribute.
        StringBuilder builder = new StringBuilder();
        String errorMessage = "";
        if (!record.exists()) {
            errorMessage = "No results found";
        }

        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        builder.append("<result>\n");
        builder.append("<requestName>setFieldValues</requestName>\n");
        builder.append("<errorMessage>").append(errorMessage).append("</errorMessage>\n");
        if (record.exists()) {
            builder.append("<record>\n");
            for (String attribute : attributes) {
                builder.append("<field id=\"").append(SurveyUtilities.encodeXMLContent(attribute)).append("\">");
                builder.append(SurveyUtilities.encodeXMLContent(record.get(attribute)));
                builder.append("</field>\n");
            }
            builder.append("</record>\n");
        }
        builder.append("</result>\n");

        return builder.toString();
    }

    /**
     * <p>This method builds the XML response to be written out as the response to the user's bridge data request.</p>
     * @param list - The RecordList object containing the results from executing the query.
     */
    private String buildSetFieldsExternalResponse(RecordList list, String[] attributes) {
        // Same layout as the single-record form, but an empty list sets "No results found" and a
        // non-empty list emits one record element per entry.
        StringBuilder builder = new StringBuilder();
        String errorMessage = "";
        if (list.isEmpty()) {
            errorMessage = "No results found";
        }

        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        builder.append("<result>\n");
        builder.append("<requestName>setFieldValues</requestName>\n");
        builder.append("<errorMessage>").append(errorMessage).append("</errorMessage>\n");
        for (Record record : list) {
            builder.append("<record>\n");
            for (String attribute : attributes) {
                builder.append("<field id=\"").append(SurveyUtilities.encodeXMLContent(attribute)).append("\">");
                builder.append(SurveyUtilities.encodeXMLContent(record.get(attribute)));
                builder.append("</field>\n");
            }
            builder.append("</record>\n");
        }
        builder.append("</result>\n");

        return builder.toString();
    }

    /**
     * Scans every field map value for <%= attribute["Name"] %> markers, with optional spaces
     * inside the delimiters. The LinkedHashSet drops repeats and keeps first-seen order, so
     * "<%=attribute["First"]%> <%= attribute["Last"] %>" plus another "First" reference gives
     * ["First", "Last"].
     */
    private String[] getSetFieldsExternalAttributes(HelperContext context, String templateId, String eventId) throws Exception {
        Set<String> attributes = new LinkedHashSet<String>();

        Map<String,String> fieldMap = BridgedDataSource.getSetFieldsExternalFieldMap(context, templateId, eventId);

        Pattern pattern = Pattern.compile("<%=\\s*attribute\\[\\\"(.+?)\\\"\\]\\s*%>");
        Matcher matcher;

        for (String value : fieldMap.values()) {
            matcher = pattern.matcher(value);
            while (matcher.find()) {
                attributes.add(matcher.group(1));
            }
        }

        return attributes.toArray(new String[attributes.size()]);
    }


    /**
     * Content type and encoding are set before getWriter, since the servlet API ignores a
     * character encoding set after the writer has been obtained.
     */
    private void writeJsonResponse(HttpServletResponse resp, String responseBody)
            throws IOException {
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        PrintWriter out = resp.getWriter();
        out.append(responseBody);
    }
    

    /**
     * Sets status 500 and sends the body as "(exception class) message"; the header text is
     * prefixed with a fixed description of the failure.
     */
    private void writeErrorResponse(HttpServletRequest req, HttpServletResponse resp, Exception e)
            throws IOException {
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);        
        resp.setContentType("text/plain");
        resp.setCharacterEncoding("UTF-8");
        PrintWriter out = resp.getWriter();
        
        resp.setHeader("X-Error-Message",
            "There was a problem executing a bridged data request.  " + e.getMessage());
        out.append("(" + e.getClass().getName() + ") " + e.getMessage());
    }
    

    /**
     * Makes sure the session holds a UserContext, storing a new empty one if none is present,
     * before answering 401 with the text "Unauthorized".
     */
    private void writeUnauthorizedResponse(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {

        UserContext userContext = null;
        HttpSession session = Session.validateSession(req);
        userContext = (UserContext) session.getAttribute("UserContext");
        
        if (userContext == null) {
            userContext = new UserContext();
        }

        session.setAttribute("UserContext", userContext);
        
        resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);        
        resp.setContentType("text/plain");
        resp.setCharacterEncoding("UTF-8");
        PrintWriter out = resp.getWriter();
        
        out.append("Unauthorized");
    }


    /**
     * Same order as the JSON writer, with content type text/xml and the default status.
     */
    private void writeXmlResponse(HttpServletResponse resp, String responseBody)
            throws IOException {
        resp.setContentType("text/xml");
        resp.setCharacterEncoding("UTF-8");
        PrintWriter out = resp.getWriter();
        out.append(responseBody);
    }
}
