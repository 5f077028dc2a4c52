package com.kd.kineticSurvey.record;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.ksr.beans.Submission;
import com.kd.ksr.datasources.BridgedDataSource;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Creates the record that an outbound "ARSystem-Form" task asks for: an entry in the form that the
 * task's form event names, its fields set from the event's field mappings, each value with its
 * FLD tags filled from the task's submission.
 */
public class KineticRecordCreator {
    public static final String EVENT_FORM = "KS_SRV_FormEventInstance";
    public static final String FIELDID_EVENT_TARGET_FORM = "700000040";
    public static final String STATUS_SUCCESS = "Success";
    public static final String STATUS_ERROR = "Error";

    private static String loggerID = "KRC::";
    Logger pollerLogger = SurveyLogger.getPollerLogger();

    /**
     * Never throws for a record that cannot be made: the response then has the error status, a
     * message and the exception text, so that the poller goes on with its other tasks.
     */
    public KineticRecordCreatorResponse createRecord(String eventId, String customerSurveyId, String taskId, HelperContext context) throws Exception {
        // Every Exception, including a missing event or submission, becomes an error response, and
        // the poller logs it.
        KineticRecordCreatorResponse response = new KineticRecordCreatorResponse();
        try {
            ArsPrecisionHelper helper = new ArsPrecisionHelper(context);
            // Quotes in the id are doubled so that it stays inside the qualification's quoted
            // value.
            SimpleEntry event = helper.getSingleSimpleEntry(EVENT_FORM, "'179'=\"" + qualValue(eventId) + "\"");
            if (event == null) {
                throw new Exception("The form event [" + eventId + "] does not exist.");
            }
            String formName = event.getEntryFieldValue(FIELDID_EVENT_TARGET_FORM);
            SimpleEntry submissionEntry = helper.getSingleSimpleEntry(RemedyHandler.CUSTOMER_SURVEY_FORM, "'179'=\"" + qualValue(customerSurveyId) + "\"");
            if (submissionEntry == null) {
                throw new Exception("The submission [" + customerSurveyId + "] does not exist.");
            }
            Submission submission = new Submission(submissionEntry);

            Map<String,String> fieldMap = BridgedDataSource.getSetFieldsExternalFieldMap(context, submission.getTemplateId(), eventId);
            SimpleEntry record = new SimpleEntry(formName, null);
            // Starts from an empty table, so the new entry holds only the mapped fields.
            record.setEntryItems(new Hashtable());
            for (Iterator it = fieldMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry mapping = (Map.Entry) it.next();
                // Each key is a field ID of the target form. Its value is the mapping's text with
                // the FLD tags filled in from this submission.
                record.setEntryFieldValue((String) mapping.getKey(), Submission.replaceTags((String) mapping.getValue(), submission));
            }
            String relatedId = new ArsHelper(context, formName).doSetSimpleEntry(record, true);

            response.setCommunicationStatus(STATUS_SUCCESS);
            response.setLastMessage("Created entry " + relatedId + " in form " + formName + ".");
            response.setRelatedId(relatedId);
            pollerLogger.info(loggerID + " task [" + taskId + "] created entry [" + relatedId + "] in form [" + formName + "]");
        } catch (Exception e) {
            String excMsg = SurveyUtilities.reportError(e, false);
            response.setCommunicationStatus(STATUS_ERROR);
            response.setLastMessage("The record of task " + taskId + " could not be created.");
            response.setLastException(excMsg);
            pollerLogger.error(loggerID + " task [" + taskId + "] failed: " + excMsg);
        }
        return response;
    }

    /**
     * Doubles each double quote for a quoted qualification value. Example: a"b becomes a""b. Null
     * stays null.
     */
    private static String qualValue(String value) {
        return (value == null) ? null : value.replace("\"", "\"\"");
    }
}
