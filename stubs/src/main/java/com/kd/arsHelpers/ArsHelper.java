/*
 * Stand-in for the helper library com.kd.arsHelpers: ArsHelper, reads and writes the entries of
 * one form of an AR server (through the AR System Java API stand-in) as SimpleEntries. Dates read
 * and written are in the helper's date format (default MM/dd/yyyy HH:mm:ss) shifted by the
 * context's time-zone offset.
 */
package com.kd.arsHelpers;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.kd.arsHelpers.caching.FormCache;
import com.remedy.arsys.api.ARException;
import com.remedy.arsys.api.ARServerUser;
import com.remedy.arsys.api.ArServer;
import com.remedy.arsys.api.Entry;
import com.remedy.arsys.api.EntryID;
import com.remedy.arsys.api.EntryItem;
import com.remedy.arsys.api.Field;
import com.remedy.arsys.api.FieldID;
import com.remedy.arsys.api.FormDefs;
import com.remedy.arsys.api.Value;

public class ArsHelper {
    private static volatile FormCache globalFormCache;

    private final HelperContext context;
    private final String schemaName;
    private int maxRecords;
    private String dateFormat = FormDefs.DEFAULT_DATE_FORMAT;

    public ArsHelper(HelperContext context, String schemaName) throws Exception {
        this.context = context;
        this.schemaName = schemaName;
    }

    /** The form cache shared by the helpers (null when none is set). */
    public static FormCache getGlobalFormCache() {
        return globalFormCache;
    }

    public static void setGlobalFormCache(FormCache cache) {
        globalFormCache = cache;
    }

    public ARServerUser getContext() {
        return context.getContext();
    }

    public HelperContext getHelperContext() {
        return context;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public Field[] getFieldList() throws Exception {
        return ArServer.of(getContext()).fieldList(getContext(), schemaName);
    }

    /** Most entries a list answers; 0 for all. */
    public void setMaxRecords(int max) {
        this.maxRecords = max;
    }

    public void setSimpleDateFormat(String pattern) {
        this.dateFormat = pattern;
    }

    private DateFormat format() {
        return Entries.dateFormat(dateFormat, context.getTimezoneOffset());
    }

    /** All fields of the matching entries; null when none match. */
    public List<SimpleEntry> doGetSimpleEntryList(String qualification) throws Exception {
        return doGetSimpleEntryList(qualification, null, 1);
    }

    public List<SimpleEntry> doGetSimpleEntryList(String qualification, String[] sortFieldIds) throws Exception {
        return doGetSimpleEntryList(qualification, sortFieldIds, 1);
    }

    /** Sorted by the fields, ascending (order 1) or descending (order 2); null when none match. */
    public List<SimpleEntry> doGetSimpleEntryList(String qualification, String[] sortFieldIds, int sortOrder) throws Exception {
        List<SimpleEntry> entries = Entries.read(getContext(), schemaName, qualification, null, sortFieldIds, sortOrder == 2,
                maxRecords, 0, format());
        return entries.isEmpty() ? null : entries;
    }

    /** The entry with this request id, all fields; null when there is none. */
    public SimpleEntry doGetSimpleEntry(String entryId) throws Exception {
        List<SimpleEntry> entries = Entries.read(getContext(), schemaName, "'1'=\"" + entryId.replace("\"", "\"\"") + "\"", null,
                null, false, 1, 0, format());
        return entries.isEmpty() ? null : entries.get(0);
    }

    /** Modifies the entry when it has an entry id or an item "1", otherwise creates it. */
    public void doSetSimpleEntry(SimpleEntry entry) throws ARException {
        Entries.write(getContext(), schemaName, entry, format());
    }

    /** As doSetSimpleEntry(entry), answering the request id of the entry created or modified. */
    public String doSetSimpleEntry(SimpleEntry entry, boolean returnId) throws Exception {
        return Entries.write(getContext(), schemaName, entry, format());
    }

    /** Entries (e.g. read from a file) as SimpleEntries of this helper's form, values as this helper reads them. */
    public List transformToSimpleEntries(Entry[] entries) throws Exception {
        FormDefs.Form form = FormDefs.form(schemaName);
        DateFormat utc = Entries.dateFormat(null, 0);
        DateFormat mine = format();
        List<SimpleEntry> result = new ArrayList<SimpleEntry>();
        for (Entry entry : entries) {
            SimpleEntry simple = new SimpleEntry(schemaName, entry.getEntryID() == null ? null : entry.getEntryID().toString());
            for (EntryItem item : entry.getEntryItems()) {
                if (item == null) {
                    continue;
                }
                FormDefs.Field field = form.field(item.getFieldID().toString());
                Value value = item.getValue();
                Object v = value == null ? null : value.getValue();
                if (v != null && !field.type.equals("attachment")) {
                    value = Entries.value(field.toDisplay(field.toQueryValue(v.toString(), utc), mine));
                }
                String key = String.valueOf(field.id);
                simple.getEntryItems().put(key, new SimpleEntryItems(key, value, field.helperType()));
            }
            result.add(simple);
        }
        return result;
    }

    /** SimpleEntries as Entries bound to a context, for merge, store and remove (values as Entry describes). */
    public Entry[] transformToArsEntryArray(List simpleEntries, ARServerUser context) throws Exception {
        DateFormat utc = Entries.dateFormat(null, 0);
        DateFormat mine = format();
        List<Entry> result = new ArrayList<Entry>();
        for (Iterator it = simpleEntries.iterator(); it.hasNext();) {
            SimpleEntry simple = (SimpleEntry) it.next();
            String schema = simple.getSchemaName() != null ? simple.getSchemaName() : schemaName;
            FormDefs.Form form = FormDefs.form(schema);
            List<EntryItem> items = new ArrayList<EntryItem>();
            for (Iterator keys = simple.getEntryItems().keySet().iterator(); keys.hasNext();) {
                String key = keys.next().toString();
                FormDefs.Field field = form.field(key);
                Value value = simple.getEntryFieldValueObject(key);
                Object v = value == null ? null : value.getValue();
                if (v != null && !"".equals(v) && !field.type.equals("attachment")) {
                    value = Entries.value(field.toDisplay(field.toQueryValue(v.toString(), mine), utc));
                }
                items.add(new EntryItem(new FieldID(field.id), value));
            }
            String id = simple.getEntryId();
            result.add(new Entry(context, schema, id == null || id.length() == 0 ? null : new EntryID(id),
                    items.toArray(new EntryItem[items.size()])));
        }
        return result.toArray(new Entry[result.size()]);
    }
}
