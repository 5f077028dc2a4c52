/*
 * Connects to an ARS server and reads bridge configuration records, wrapping each match in a bean
 * from the beans package. The constructor parses the connection settings, logs in, and builds one
 * helper that the lookup methods share. Each lookup builds a qualification string from its
 * arguments, escaping each value with quoteValue. It then asks the helper for the first matching
 * entry, or for the full list, and wraps what comes back. Single-record lookups return null when
 * nothing matches, and the parameter lookup returns an empty list. Every failure inside a query is
 * rethrown as AdapterException with the cause attached.
 */
package com.kd.ksr.bridges.ars70;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.ksr.bridges.beans.BridgedResource;
import com.kd.ksr.bridges.beans.BridgedResourceParameter;
import com.kd.ksr.bridges.beans.Form;
import com.kineticdata.adapter.AdapterConfiguration;
import com.kineticdata.adapter.AdapterConfigurationException;
import com.kineticdata.adapter.AdapterException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Overrides the parent adapter's lookups with ARS queries. The two getForm overloads differ only
 * in which context runs the query.
 */
public class KsrResourceAdapter extends com.kd.ksr.bridges.KsrResourceAdapter {
    private static Logger logger = Logger.getLogger(KsrResourceAdapter.class);

    /**
     * Session that is logged in once by the constructor and wrapped by the helper. Every lookup
     * except getForm(HelperContext, String) queries through it.
     */
    private HelperContext helperContext;
    private ArsPrecisionHelper helper;

    /**
     * Doubles each double quote so the value can sit inside the double-quoted literals of a
     * qualification. For example, ab"c becomes ab""c, giving '179' = "ab""c". A null value passes
     * through as null.
     */
    private static String quoteValue(String value) {
        return value == null ? null : value.replace("\"", "\"\"");
    }

    public KsrResourceAdapter(AdapterConfiguration configuration) throws AdapterException, AdapterConfigurationException {
        String username = configuration.getProperty("username");
        String password = configuration.getProperty("password");
        String server = configuration.getProperty("server");
        String portString = configuration.getProperty("port");
        String prognumString = configuration.getProperty("prognum");
        // A port or prognum property that is absent leaves its value at 0, which is then passed to
        // HelperContext unchanged.
        int port = 0;
        int prognum = 0;

        // Only a property that is present but not an integer fails, for example port=abc. The
        // exception message repeats the raw text so the bad setting can be found.
        if (portString != null) {
            try {
                port = Integer.parseInt(portString);
            } catch (NumberFormatException nfe) {
                throw new AdapterConfigurationException("The 'port' configuration parameter "
                            + "is not a valid integer: \"" + portString + "\".");
            }
        }
        if (prognumString != null) {
            try {
                prognum = Integer.parseInt(prognumString);
            } catch (NumberFormatException nfe) {
                throw new AdapterConfigurationException("The 'prognum' configuration parameter "
                            + "is not a valid integer: \"" + prognumString + "\".");
            }
        }

        // Login happens here, so a bad server or bad credentials stop construction with
        // AdapterConfigurationException instead of failing on the first lookup.
        try {
            this.helperContext = new HelperContext(
                username, password, server,
                port, prognum
            );
            this.helperContext.login();
        } catch (Exception e) {
            throw new AdapterConfigurationException("Unable to initialize adapter context.", e);
        }

        // The helper is built only after login succeeds. A failure at this step is reported as
        // AdapterException rather than as a configuration error.
        try {
            this.helper = new ArsPrecisionHelper(this.helperContext);
        } catch (Exception e) {
            throw new AdapterException("Unable to initialize the adapter, There was a problem" +
                    " instantiating the ARS context.", e);
        }
    }

    @Override
    public BridgedResource getBridgedResourceById(String id) throws AdapterException {
        logger.trace("Retrieving the BridgedResource entry with an id of '" + id + "'.");
        BridgedResource result = null;
        SimpleEntry entry;

        try {
            String formName = BridgedResource.FORM;
            String[] fieldIds = BridgedResource.FIELDS;
            // Matches on the record id field alone. For example, id 42 gives the qualification
            // '179' = "42".
            String qualification = "'" + BridgedResource.FIELD_ID + "' = \"" + quoteValue(id) + "\"";

            logger.trace("  " + formName + ": " + qualification);

            // Only one entry is read, so if several records match, the result is whichever one the
            // helper returns first.
            entry = this.helper.getFirstSimpleEntry(formName, qualification, fieldIds);
        } catch (Exception e) {
            throw new AdapterException("Unable to retrieve the BridgedResource entries, there" +
                    " was a problem retrieving the records.", e);
        }

        // A query that succeeds but matches nothing leaves result null; the method does not throw
        // in that case.
        if (entry != null) {
            result = new BridgedResource(entry);
        }

        return result;
    }

    @Override
    public BridgedResource getBridgedResourceByModelQualification(String formId,
            String modelName, String qualificationName) throws AdapterException {
        logger.trace("Retrieving the BridgedResource entry for Form '" + formId + "' using the"
                + " '" + modelName + "' model '" + qualificationName + "' qualification.");
        BridgedResource result = null;
        SimpleEntry entry;

        try {
            String formName = BridgedResource.FORM;
            String[] fieldIds = BridgedResource.FIELDS;
            // All three tests are joined with AND. Form F1, model People and qualification ByName
            // give '760000804' = "F1" AND '760000200' = "People" AND '760000400' = "ByName".
            String qualification = "'" + BridgedResource.FIELD_FORM_ID + "' = \"" + quoteValue(formId) + "\" AND "
                + "'" + BridgedResource.FIELD_MODEL_NAME + "' = \"" + quoteValue(modelName) + "\" AND "
                + "'" + BridgedResource.FIELD_QUALIFICATION_NAME + "' = \"" + quoteValue(qualificationName) + "\"";

            logger.trace("  " + formName + ": " + qualification);

            entry = this.helper.getFirstSimpleEntry(formName, qualification, fieldIds);
        } catch (Exception e) {
            throw new AdapterException("Unable to retrieve the BridgedResource entries, there"
                    + " was a problem retrieving the records.", e);
        }

        if (entry != null) {
            result = new BridgedResource(entry);
        }

        return result;
    }

    @Override
    public BridgedResource getBridgedResourceBySource(String formId, String source,
            String sourceId) throws AdapterException {
        logger.trace("Retrieving the BridgedResource entry for Form '" + formId
                + "' sourced by '" + source + "' instance '" + sourceId + "'.");
        BridgedResource result = null;
        SimpleEntry entry;

        try {
            String formName = BridgedResource.FORM;
            String[] fieldIds = BridgedResource.FIELDS;
            // Same shape as the model lookup, but it matches on form, source and source id. A
            // record must agree on all three values.
            String qualification = "'" + BridgedResource.FIELD_FORM_ID + "' = \"" + quoteValue(formId) + "\" AND "
                    + "'" + BridgedResource.FIELD_SOURCE + "' = \"" + quoteValue(source) + "\" AND "
                    + "'" + BridgedResource.FIELD_SOURCE_ID + "' = \"" + quoteValue(sourceId) + "\"";
            logger.trace("  " + formName + ": " + qualification);

            entry = this.helper.getFirstSimpleEntry(formName, qualification, fieldIds);
        } catch (Exception e) {
            throw new AdapterException("Unable to retrieve the BridgedResource entry, there"
                    + " was a problem retrieving the record.", e);
        }

        if (entry != null) {
            result = new BridgedResource(entry);
        }

        return result;
    }

    @Override
    public List<BridgedResourceParameter> getBridgedResourceParameters(String bridgedResourceId)
            throws AdapterException {
        logger.trace("Retrieving bridged resource parameters for bridged resource '"
                + bridgedResourceId + "'.");
        // The list is created before the query, so a caller gets an empty list, never null, when
        // no parameters exist.
        List<BridgedResourceParameter> results = new ArrayList<BridgedResourceParameter>();

        try {
            String formName = BridgedResourceParameter.FORM;
            String[] fieldIds = BridgedResourceParameter.FIELDS;
            String qualification = "'" + BridgedResourceParameter.FIELD_BRIDGED_RESOURCE_ID
                    + "' = \"" + quoteValue(bridgedResourceId) + "\"";
            logger.trace("  " + formName + ": " + qualification);

            // Every parameter record that points to the bridged resource is read, not only the
            // first one.
            SimpleEntry[] entries = this.helper.getSimpleEntryList(formName, qualification, fieldIds);
            // A null or empty array from the helper leaves the list empty. Otherwise the list gets
            // one parameter for each entry, in the order the helper returned them.
            if (entries != null && entries.length > 0) {
                for (SimpleEntry entry : entries) {
                    results.add(new BridgedResourceParameter(entry));
                }
            }
        } catch (Exception e) {
            throw new AdapterException("Unable to retrieve the BridgedResourceParameter entries,"
                    + " there was a problem retrieving the records.", e);
        }

        return results;
    }

    @Override
    public Form getForm(String formId) throws AdapterException {
        logger.trace("Retrieving the Form entry for Form '" + formId + "'.");
        Form result = null;
        SimpleEntry entry;

        try {
            String formName = Form.FORM;
            String[] fieldIds = Form.FIELDS;
            // Looks up the template record whose id field equals formId, reading only the fields
            // in Form.FIELDS.
            String qualification = "'" + Form.FIELD_FORM_ID + "' = \"" + quoteValue(formId) + "\"";

            logger.trace("  " + formName + ": " + qualification);

            entry = this.helper.getFirstSimpleEntry(formName, qualification, fieldIds);
        } catch (Exception e) {
            throw new AdapterException("Unable to retrieve the Form entry, there was a problem"
                    + " retrieving the record.", e);
        }

        if (entry != null) {
            result = new Form(entry);
        }

        return result;
    }

    /**
     * Runs the same form lookup with a caller-supplied context, so the query uses that context's
     * session instead of the adapter's own login.
     */
    @Override
    public Form getForm(HelperContext context, String formId) throws AdapterException {
        logger.trace("Attempting to retrieve the Form entry for Form '"
            + formId + "' as '" + context.getUserName() + "'.");
        Form result = null;
        SimpleEntry entry;

        try {
            String formName = Form.FORM;
            String[] fieldIds = Form.FIELDS;
            String qualification = "'" + Form.FIELD_FORM_ID + "' = \"" + quoteValue(formId) + "\"";
            logger.trace("  " + formName + ": " + qualification);

            // A new helper is built on every call. If construction fails, the error is wrapped in
            // the same AdapterException as a failed query.
            ArsPrecisionHelper contextHelper = new ArsPrecisionHelper(context);
            entry = contextHelper.getFirstSimpleEntry(formName, qualification, fieldIds);
        } catch (Exception e) {
            throw new AdapterException("Unable to retrieve the Form entry, there was a problem"
                    + " retrieving the record.", e);
        }

        if (entry != null) {
            result = new Form(entry);
        }

        return result;
    }
}
