/*
 * Stand-in for the helper library com.kd.arsHelpers: what ArsHelper and ArsPrecisionHelper share
 * (reading entries into SimpleEntries and Entries, writing a SimpleEntry) over the AR server
 * stand-in com.remedy.arsys.api.ArServer.
 */
package com.kd.arsHelpers;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.remedy.arsys.api.ARException;
import com.remedy.arsys.api.ARServerUser;
import com.remedy.arsys.api.ArServer;
import com.remedy.arsys.api.AttachmentInfo;
import com.remedy.arsys.api.Entry;
import com.remedy.arsys.api.EntryID;
import com.remedy.arsys.api.EntryItem;
import com.remedy.arsys.api.FieldID;
import com.remedy.arsys.api.FormDefs;
import com.remedy.arsys.api.Value;

final class Entries {
    private Entries() {
    }

    static DateFormat dateFormat(String pattern, int tzOffset) {
        return FormDefs.dateFormat(pattern == null ? FormDefs.DEFAULT_DATE_FORMAT : pattern, tzOffset);
    }

    /** Entries matching a qualification as SimpleEntries (see ArServer.select). */
    static List<SimpleEntry> read(ARServerUser context, String schema, String qualification, String[] fieldIds,
            String[] sortIds, boolean descending, int max, long first, DateFormat dateFormat) throws ARException {
        FormDefs.Form form = FormDefs.form(schema);
        List<SimpleEntry> entries = new ArrayList<SimpleEntry>();
        for (ArServer.Row row : ArServer.of(context).select(context, schema, qualification, fieldIds, sortIds, descending, max,
                first, dateFormat)) {
            SimpleEntry entry = new SimpleEntry(schema, row.id);
            for (Map.Entry<Long, Object> v : row.values.entrySet()) {
                FormDefs.Field field = form.field(v.getKey());
                String key = String.valueOf(field.id);
                entry.getEntryItems().put(key, new SimpleEntryItems(key, value(field.toDisplay(v.getValue(), dateFormat)),
                        field.helperType()));
            }
            entries.add(entry);
        }
        return entries;
    }

    /** The first entry matching a qualification as an Entry bound to the context (see Entry), or null. */
    static Entry readEntry(ARServerUser context, String schema, String qualification, String[] fieldIds) throws ARException {
        FormDefs.Form form = FormDefs.form(schema);
        DateFormat utc = dateFormat(null, 0);
        List<ArServer.Row> rows = ArServer.of(context).select(context, schema, qualification, fieldIds, null, false, 1, 0, utc);
        if (rows.isEmpty()) {
            return null;
        }
        List<EntryItem> items = new ArrayList<EntryItem>();
        for (Map.Entry<Long, Object> v : rows.get(0).values.entrySet()) {
            items.add(new EntryItem(new FieldID(v.getKey()), value(form.field(v.getKey()).toDisplay(v.getValue(), utc))));
        }
        return new Entry(context, schema, new EntryID(rows.get(0).id), items.toArray(new EntryItem[items.size()]));
    }

    static Value value(Object display) {
        return display instanceof AttachmentInfo ? new Value((AttachmentInfo) display) : new Value((String) display);
    }

    /**
     * Writes a SimpleEntry into its form (the helper's form when it names none): a modify when it
     * has an entry id or an item "1", otherwise a create. Answers the request id.
     */
    static String write(ARServerUser context, String helperSchema, SimpleEntry entry, DateFormat dateFormat) throws ARException {
        String schema = entry.getSchemaName() != null && entry.getSchemaName().length() > 0 ? entry.getSchemaName() : helperSchema;
        Map<String, Object> items = new LinkedHashMap<String, Object>();
        for (Iterator it = entry.getEntryItems().entrySet().iterator(); it.hasNext();) {
            Map.Entry item = (Map.Entry) it.next();
            Value value = ((SimpleEntryItems) item.getValue()).getValue();
            items.put(item.getKey().toString(), value == null ? null : value.getValue());
        }
        String id = entry.getEntryId();
        if ((id == null || id.trim().length() == 0) && items.get("1") != null) {
            id = items.get("1").toString();
        }
        ArServer server = ArServer.of(context);
        if (id != null && id.trim().length() > 0) {
            return server.modify(context, schema, id.trim(), items, dateFormat);
        }
        return server.create(context, schema, items, dateFormat);
    }
}
