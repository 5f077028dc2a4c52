/*
 * Stand-in for the outside bridge adapter of AR forms (the class KsrBridgePropertyManager names):
 * answers bridge count, retrieve and search requests from the forms of the AR server, through the
 * com.kd.arsHelpers stand-in.
 */
package com.kineticdata.bridges.adapters.ars70;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kineticdata.adapter.AdapterConfiguration;
import com.kineticdata.adapter.AdapterConfigurationException;
import com.kineticdata.adapter.AdapterException;
import com.kineticdata.bridges.BridgeAdapter;
import com.kineticdata.bridges.BridgeException;
import com.kineticdata.bridges.Count;
import com.kineticdata.bridges.Record;
import com.kineticdata.bridges.RecordList;
import com.kineticdata.bridges.Request;
import com.remedy.arsys.api.FormDefs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Bridge adapter over AR forms, with no mapping of its own:
 * <ul>
 * <li>the model is the name of the AR form;</li>
 * <li>the qualification is an AR qualification, in which each <code>&lt;%= parameter["x"] %&gt;</code>
 * is replaced by the request's parameter x, its double quotes doubled so that it can stand inside
 * a "..." literal;</li>
 * <li>an attribute is a field of the form, given by its name or its field id (looked up in the AR
 * server's form definitions); a search reads the attributes and sorts the records by them, in the
 * order given. With no attributes, every field of the entry is read, keyed by field id.</li>
 * </ul>
 * The configuration properties username, password, server, port and prognum are those of the AR
 * user it logs in as, once, when it is made.
 */
public class ArsAdapter extends BridgeAdapter {
    private static Logger logger = Logger.getLogger(ArsAdapter.class);

    private static final Pattern PARAMETER_PATTERN = Pattern.compile("<%=\\s*parameter\\[\\\"(.*?)\\\"\\]\\s*%>");

    private HelperContext helperContext;
    private ArsPrecisionHelper helper;

    public ArsAdapter(AdapterConfiguration configuration) throws AdapterException, AdapterConfigurationException {
        int port = intProperty(configuration, "port");
        int prognum = intProperty(configuration, "prognum");
        try {
            this.helperContext = new HelperContext(configuration.getProperty("username"),
                configuration.getProperty("password"), configuration.getProperty("server"), port, prognum);
            this.helperContext.login();
        } catch (Exception e) {
            throw new AdapterConfigurationException("Unable to initialize the ARS bridge adapter context.", e);
        }
        try {
            this.helper = new ArsPrecisionHelper(this.helperContext);
        } catch (Exception e) {
            throw new AdapterException("Unable to initialize the ARS bridge adapter, there was a problem"
                + " instantiating the ARS helper.", e);
        }
    }

    @Override
    public Count count(Request request) throws BridgeException {
        String form = request.getModelMapping().getName();
        String qualification = buildQualification(request);
        try {
            Integer count = this.helper.getEntryCount(form, qualification);
            return new Count(count == null ? 0 : count.longValue());
        } catch (Exception e) {
            throw new BridgeException("Unable to count the '" + form + "' entries matching: " + qualification, e);
        }
    }

    @Override
    public Record retrieve(Request request) throws BridgeException {
        String form = request.getModelMapping().getName();
        String qualification = buildQualification(request);
        String[] attributes = request.getAttributes();
        String[] fieldIds = attributes == null ? null : fieldIds(form, attributes);
        SimpleEntry entry;
        try {
            if (fieldIds == null) {
                entry = this.helper.getFirstSimpleEntry(form, qualification);
            } else {
                entry = this.helper.getFirstSimpleEntry(form, qualification, fieldIds);
            }
        } catch (Exception e) {
            throw new BridgeException("Unable to retrieve the '" + form + "' entry matching: " + qualification, e);
        }
        if (entry == null) {
            return new Record(null);
        }
        if (attributes == null) {
            attributes = fieldIdsOf(Collections.singletonList(entry));
        }
        return new Record(values(form, entry, attributes));
    }

    @Override
    public RecordList search(Request request) throws BridgeException {
        String form = request.getModelMapping().getName();
        String qualification = buildQualification(request);
        String[] attributes = request.getAttributes();
        String[] fieldIds = attributes == null ? null : fieldIds(form, attributes);
        SimpleEntry[] entries;
        try {
            if (fieldIds == null) {
                entries = this.helper.getSimpleEntryList(form, qualification);
            } else {
                entries = this.helper.getSimpleEntryList(form, qualification, fieldIds, fieldIds);
            }
        } catch (Exception e) {
            throw new BridgeException("Unable to search the '" + form + "' entries matching: " + qualification, e);
        }
        List<SimpleEntry> found = new ArrayList<SimpleEntry>();
        if (entries != null) {
            for (SimpleEntry entry : entries) {
                found.add(entry);
            }
        }
        if (attributes == null) {
            attributes = fieldIdsOf(found);
        }
        List<Record> records = new ArrayList<Record>();
        for (SimpleEntry entry : found) {
            records.add(new Record(values(form, entry, attributes)));
        }
        return new RecordList(attributes, records);
    }

    /**
     * The request's qualification with each parameter tag replaced by the parameter's value.
     *
     * @throws BridgeException when a tag names a parameter that the request does not have
     */
    private static String buildQualification(Request request) throws BridgeException {
        Map<String,String> parameters = request.getParameters();
        Matcher matcher = PARAMETER_PATTERN.matcher(request.getQualification());
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            String value = parameters.get(name);
            if (value == null) {
                throw new BridgeException("Unable to build the qualification, the '" + name
                    + "' parameter was not provided.");
            }
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(value.replace("\"", "\"\"")));
        }
        matcher.appendTail(buffer);
        String qualification = buffer.toString();
        logger.trace("  " + request.getModelMapping().getName() + ": " + qualification);
        return qualification;
    }

    /**
     * The field ids of the attributes, each once, in the order given.
     *
     * @throws BridgeException when an attribute names no field of the form
     */
    private static String[] fieldIds(String form, String[] attributes) throws BridgeException {
        Set<String> fieldIds = new LinkedHashSet<String>();
        for (String attribute : attributes) {
            fieldIds.add(fieldId(form, attribute));
        }
        return fieldIds.toArray(new String[fieldIds.size()]);
    }

    private static String fieldId(String form, String attribute) throws BridgeException {
        try {
            return String.valueOf(FormDefs.form(form).field(attribute == null ? "" : attribute.trim()).id);
        } catch (Exception e) {
            throw new BridgeException("The '" + attribute + "' attribute is not a field of the '"
                + form + "' model.", e);
        }
    }

    /**
     * The entry's values of the attributes (fields of the form, already checked), keyed by the
     * attributes as given.
     */
    private static Map<String,String> values(String form, SimpleEntry entry, String[] attributes)
            throws BridgeException {
        Map<String,String> values = new LinkedHashMap<String,String>();
        for (String attribute : attributes) {
            values.put(attribute, entry.getEntryFieldValue(fieldId(form, attribute)));
        }
        return values;
    }

    /**
     * Every field id that the entries carry, in numeric order.
     */
    private static String[] fieldIdsOf(Collection<SimpleEntry> entries) {
        Set<Long> fieldIds = new TreeSet<Long>();
        for (SimpleEntry entry : entries) {
            for (Object key : entry.getEntryItems().keySet()) {
                fieldIds.add(Long.valueOf(String.valueOf(key)));
            }
        }
        String[] result = new String[fieldIds.size()];
        int i = 0;
        for (Long fieldId : fieldIds) {
            result[i++] = String.valueOf(fieldId);
        }
        return result;
    }

    /**
     * The integer property, 0 when it is not set.
     */
    private static int intProperty(AdapterConfiguration configuration, String name)
            throws AdapterConfigurationException {
        String value = configuration.getProperty(name);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new AdapterConfigurationException("The '" + name + "' configuration parameter "
                + "is not a valid integer: \"" + value + "\".");
        }
    }
}
