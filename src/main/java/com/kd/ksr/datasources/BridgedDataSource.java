/*
 * Reads external data for form questions from two sources. The first is a field-map form queried
 * directly for set-fields mappings. The second is bridged resources: their definitions come from
 * the resource adapter, and a bridge connector searches them. The dynamic-list path resolves each
 * resource parameter against the submission's tags, searches sorted by label then value, and
 * returns value-to-label options. Both methods return insertion-ordered maps, so callers see
 * entries in the order the queries produced them.
 */
package com.kd.ksr.datasources;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.ksr.beans.Submission;
import com.kd.ksr.bridges.KsrBridgeConnector;
import com.kd.ksr.bridges.KsrResourceAdapter;
import com.kd.ksr.bridges.beans.BridgedResource;
import com.kd.ksr.bridges.beans.BridgedResourceParameter;
import com.kineticdata.adapter.AdapterConfigurationException;
import com.kineticdata.adapter.AdapterException;
import com.kineticdata.bridges.BridgeConnector;
import com.kineticdata.bridges.BridgeConnectorException;
import com.kineticdata.bridges.BridgeException;
import com.kineticdata.bridges.Record;
import com.kineticdata.bridges.RecordList;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BridgedDataSource {
    // Static Fields
    public static Logger logger = Logger.getLogger(BridgedDataSource.class);

    /**
     * Source values passed to the resource adapter's lookup to choose a bridged resource record;
     * getDynamicListOptions uses SOURCE_DYNAMIC_LIST.
     */
    public static final String SOURCE_CUSTOM = "Custom";
    public static final String SOURCE_DYNAMIC_DEFAULT = "Dynamic Default";
    public static final String SOURCE_DYNAMIC_LIST = "Dynamic List";
    public static final String SOURCE_POPULATE_MENU = "Populate Menu";
    public static final String SOURCE_SET_FIELDS_EXTERNAL = "Set Fields - External";
    
    // Static Methods
    private static String escapeQualificationValue(String value) {
        // Doubles every double quote so a value cannot end its quoted string in a qualification
        // early; a null value stays null.
        return value == null ? null : value.replace("\"", "\"\"");
    }

    /**
     * Returns a map from one included field's value to the other's, for the entries matching both
     * the template id and the event id, in the order of the sort field.
     */
    public static Map<String,String> getSetFieldsExternalFieldMap(HelperContext context, String templateId, String eventId) throws Exception {
        Map<String,String> fieldMap = new LinkedHashMap<String,String>();

        ArsPrecisionHelper helper = new ArsPrecisionHelper(context);
        // Example: a template id of ab"c is embedded as ab""c, which keeps the whole value inside
        // its quotes.
        String qualification = "'700000800'=\"" + escapeQualificationValue(templateId) + "\" AND '700008060'=\"" + escapeQualificationValue(eventId) + "\"";
        String[] includeFields = new String[] { "700000872", "700000873" };
        String[] sortFields = new String[] { "700073250" };
        
        SimpleEntry[] entries = helper.getSimpleEntryList("KS_SRV_FieldMap", qualification, includeFields, sortFields);
        if (entries != null && entries.length > 0) {
            for (SimpleEntry entry : entries) {
                // If two entries share a key, the later value wins but the key keeps its first
                // position in the LinkedHashMap.
                fieldMap.put(entry.getEntryFieldValue("700000872"),entry.getEntryFieldValue("700000873"));
            }
        }
        return fieldMap;
    }

    /**
     * Options are keyed by option value, with the label as the map value, in the order the
     * connector returned the records.
     */
    public static Map<String,String> getDynamicListOptions(HelperContext context, Submission submission, String questionId) throws AdapterConfigurationException, AdapterException, BridgeConnectorException, BridgeException {
        Map<String,String> result = new LinkedHashMap<String,String>();
        KsrResourceAdapter resourceAdapter = KsrResourceAdapter.createAdapter();
        
        // Retrieve the bridged resource record
        BridgedResource bridgedResource = resourceAdapter.getBridgedResourceBySource(submission.getTemplateId(),SOURCE_DYNAMIC_LIST,questionId);
        // A missing resource record is reported as an unchecked RuntimeException naming the
        // question, not as one of the declared exceptions.
        if (bridgedResource == null) { throw new RuntimeException("Unable to locate the bridged resource record for dynamic list question: " + questionId); }
        
        // Retrieve the bridged resource parameters
        List<BridgedResourceParameter> bridgedResourceParameters = resourceAdapter.getBridgedResourceParameters(bridgedResource.getId());
        
        // Create the parameter map
        Map<String,String> parameters = new LinkedHashMap<String,String>();
        for (BridgedResourceParameter bridgedResourceParameter : bridgedResourceParameters) {
            // Tags in parameter values are resolved against this submission before the search, so
            // one resource can give different results for each submission.
            String value = Submission.replaceTags(bridgedResourceParameter.getParameterValue(),submission);
            parameters.put(bridgedResourceParameter.getParameterName(),value);
        }
        
        // Create the sort-by array
        String[] sortAttributes = { bridgedResource.getLabelAttribute(), bridgedResource.getValueAttribute() };
        
        // Create the bridge connector
        BridgeConnector connector = new KsrBridgeConnector(context,submission.getTemplateId());

        // Retrieve the records
        RecordList records = connector.search(bridgedResource.getModelName(), bridgedResource.getQualificationName(), parameters, sortAttributes);
        
        // Iterate over the records creating the list of dynamic list options
        for (Record record : records) {
            // The label may be null; only the value is checked before the option is added.
            String label = record.get(bridgedResource.getLabelAttribute());
            String value = record.get(bridgedResource.getValueAttribute());
            // Only add the option if the value is not blank
            if (value != null && value.trim().length() > 0) {
                // Records that share a value collapse into one option with the last label seen, at
                // the first record's position.
                result.put(value, label);
            }
        }
        
        return result;
    }
}
