/*
 * Stand-in for the AR System Java API: Entry, an entry of a form (its request id and an array of
 * EntryItems), written to the server by merge, store and remove through the context it is bound
 * to. An entry built without a context (e.g. read from a file by the XML stand-in,
 * com.kd.arsXml.ArsXmlDocument.unMarshall: new Entry(formName, entryId or null, items)) can be read
 * and turned into SimpleEntries (ArsHelper.transformToSimpleEntries); ArsHelper.transformToArsEntryArray
 * gives entries bound to a context.
 *
 * What the Value of an EntryItem holds, by the field's type in forms.def (entries read from the
 * server hold exactly this; on write the alternatives in brackets are taken too):
 *   character   the text, a String
 *   integer     the number as text, a String [a Value(int)]
 *   decimal     the number as text, a String
 *   datetime    the date as text MM/dd/yyyy HH:mm:ss in UTC, a String [epoch seconds as text]
 *   selection   the label, a String [the index as text, or a Value(int)]
 *   attachment  an AttachmentInfo with the file name; to write, new AttachmentInfo(name, 0, 0, path
 *               of the file whose bytes are stored); the bytes are read back by Util.ARGetEntryBlob
 *               (an AttachmentInfo read from a server holds them too, and writes them as they are)
 *   empty       a Value whose getValue() is null (an empty text is empty too)
 * An item that is null is skipped by merge and store.
 */
package com.remedy.arsys.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class Entry {
    private final ARServerUser context;
    private final String schemaName;
    private EntryID entryId;
    private EntryItem[] items;

    public Entry() {
        this(null, null, null, null);
    }

    public Entry(String schemaName, EntryID entryId, EntryItem[] items) {
        this(null, schemaName, entryId, items);
    }

    public Entry(ARServerUser context, String schemaName, EntryID entryId, EntryItem[] items) {
        this.context = context;
        this.schemaName = schemaName;
        this.entryId = entryId;
        this.items = items == null ? new EntryItem[0] : items;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public EntryItem[] getEntryItems() {
        return items;
    }

    public void setEntryItems(EntryItem[] items) {
        this.items = items;
    }

    /** The request id; null for an entry not yet on the server. */
    public EntryID getEntryID() {
        return entryId;
    }

    /**
     * Writes the entry into a form: merge type 3074 creates it with a new request id, 3075 writes
     * it over the entry with its id (creating it with that id when absent); see ArServer.merge.
     */
    public void merge(SchemaKey schema, int mergeType) throws ARException {
        String id = server().merge(context, schema.toString(), entryId == null ? null : entryId.toString(), values(), mergeType,
                FormDefs.dateFormat(FormDefs.DEFAULT_DATE_FORMAT, 0));
        entryId = new EntryID(id);
    }

    /** Removes the entry from its form. */
    public void remove() throws ARException {
        server().delete(context, schemaName, id());
    }

    /** Writes the items over the entry with its id (a Status of "Delete" removes it). */
    public void store() throws ARException {
        server().modify(context, schemaName, id(), values(), FormDefs.dateFormat(FormDefs.DEFAULT_DATE_FORMAT, 0));
    }

    private ArServer server() throws ARException {
        if (context == null) {
            throw new ARException(ArServer.ERR_REFUSED, "Entry is not bound to a server context", schemaName);
        }
        return ArServer.of(context);
    }

    private String id() throws ARException {
        if (entryId == null) {
            throw new ARException(ArServer.ERR_NO_ENTRY, "Entry does not exist in database", schemaName);
        }
        return entryId.toString();
    }

    private Map<String, Object> values() {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (EntryItem item : items) {
            if (item != null) {
                values.put(item.getFieldID().toString(), item.getValue());
            }
        }
        return values;
    }
}
