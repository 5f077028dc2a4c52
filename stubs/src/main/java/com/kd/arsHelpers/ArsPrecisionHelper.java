/*
 * Stand-in for the helper library com.kd.arsHelpers: ArsPrecisionHelper, queries of any form of
 * an AR server (through the AR System Java API stand-in) for chosen fields. Lists are arrays,
 * empty when nothing matches; single answers are null then. Dates are read in the helper's date
 * format (default MM/dd/yyyy HH:mm:ss) shifted by the time-zone offset (from the HelperContext,
 * 0 for a bare ARServerUser, unless set).
 */
package com.kd.arsHelpers;

import java.text.DateFormat;
import java.util.List;

import com.kd.arsHelpers.caching.FormCache;
import com.remedy.arsys.api.ARException;
import com.remedy.arsys.api.ARServerUser;
import com.remedy.arsys.api.ArServer;
import com.remedy.arsys.api.Entry;
import com.remedy.arsys.api.FormDefs;

public class ArsPrecisionHelper {
    private final HelperContext helperContext;
    private final ARServerUser context;
    private Integer timezoneOffset;
    private String dateFormat = FormDefs.DEFAULT_DATE_FORMAT;

    public ArsPrecisionHelper(HelperContext context) throws Exception {
        this.helperContext = context;
        this.context = null;
    }

    public ArsPrecisionHelper(ARServerUser context) throws Exception {
        this.helperContext = null;
        this.context = context;
        this.timezoneOffset = 0;
    }

    /** Sets the form cache shared by the helpers (ArsHelper.getGlobalFormCache). */
    public static void setGlobalFormCache(FormCache cache) {
        ArsHelper.setGlobalFormCache(cache);
    }

    public void setTimezoneOffset(int offset) {
        this.timezoneOffset = offset;
    }

    public void setSimpleDateFormat(String pattern) {
        this.dateFormat = pattern;
    }

    private ARServerUser context() {
        return helperContext != null ? helperContext.getContext() : context;
    }

    private DateFormat format() {
        return Entries.dateFormat(dateFormat, timezoneOffset != null ? timezoneOffset : helperContext.getTimezoneOffset());
    }

    /** The first matching entry with the listed fields as an Entry (see Entry), or null. */
    public Entry getFirstEntry(String schema, String qualification, String[] fieldIds) throws Exception {
        return Entries.readEntry(context(), schema, qualification, fieldIds);
    }

    public SimpleEntry getFirstSimpleEntry(String schema, String qualification) throws Exception {
        return getFirstSimpleEntry(schema, qualification, null);
    }

    /** The first matching entry (by request id) with the listed fields (null: all), or null. */
    public SimpleEntry getFirstSimpleEntry(String schema, String qualification, String[] fieldIds) throws Exception {
        SimpleEntry[] entries = getSimpleEntryList(schema, qualification, fieldIds, null, 1, 0L, 1);
        return entries.length == 0 ? null : entries[0];
    }

    /** The only matching entry, or null; an AR error when more than one matches. */
    public SimpleEntry getSingleSimpleEntry(String schema, String qualification) throws Exception {
        SimpleEntry[] entries = getSimpleEntryList(schema, qualification, null, null, 2, 0L, 1);
        if (entries.length > 1) {
            throw new ARException(ArServer.ERR_REFUSED, "More than one entry matches the qualification", schema + " : " + qualification);
        }
        return entries.length == 0 ? null : entries[0];
    }

    public SimpleEntry[] getSimpleEntryList(String schema, String qualification) throws Exception {
        return getSimpleEntryList(schema, qualification, null, null, 0, 0L, 1);
    }

    public SimpleEntry[] getSimpleEntryList(String schema, String qualification, String[] fieldIds) throws Exception {
        return getSimpleEntryList(schema, qualification, fieldIds, null, 0, 0L, 1);
    }

    public SimpleEntry[] getSimpleEntryList(String schema, String qualification, String[] fieldIds, String[] sortFieldIds) throws Exception {
        return getSimpleEntryList(schema, qualification, fieldIds, sortFieldIds, 0, 0L, 1);
    }

    /**
     * The matching entries with the listed fields (null: all), sorted by the sort fields
     * ascending (order 1) or descending (order 2), at most maxEntries (0: all) from the
     * firstRetrieve-th on.
     */
    public SimpleEntry[] getSimpleEntryList(String schema, String qualification, String[] fieldIds, String[] sortFieldIds,
            int maxEntries, long firstRetrieve, int sortOrder) throws Exception {
        List<SimpleEntry> entries = Entries.read(context(), schema, qualification, fieldIds, sortFieldIds, sortOrder == 2,
                maxEntries, firstRetrieve, format());
        return entries.toArray(new SimpleEntry[entries.size()]);
    }

    /** A field of the first matching entry as text (as SimpleEntry reads it), or null when none match. */
    public String getSimpleFieldValue(String schema, String qualification, String fieldId) throws Exception {
        SimpleEntry entry = getFirstSimpleEntry(schema, qualification, new String[] {fieldId});
        return entry == null ? null : entry.getEntryFieldValue(fieldId);
    }

    /**
     * A field of the first matching entry as stored (a date as epoch seconds, a selection as its
     * index; "" when empty), or null when none match.
     */
    public String getFieldValue(String schema, String qualification, String fieldId) throws Exception {
        List<ArServer.Row> rows = ArServer.of(context()).select(context(), schema, qualification, new String[] {fieldId}, null,
                false, 1, 0, format());
        if (rows.isEmpty()) {
            return null;
        }
        Object value = rows.get(0).values.values().iterator().next();
        return value == null ? "" : value.toString();
    }

    public Integer getEntryCount(String schema, String qualification) throws Exception {
        return ArServer.of(context()).count(context(), schema, qualification, format());
    }
}
