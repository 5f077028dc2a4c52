/*
 * Stand-in for the helper library com.kd.arsHelpers: SimpleEntry, an entry of a form as a
 * Hashtable of SimpleEntryItems keyed by field id (text), with its form name and request id.
 * A field that is absent reads as null, a field that is there but empty as "".
 */
package com.kd.arsHelpers;

import java.util.Hashtable;

import com.remedy.arsys.api.Value;

public class SimpleEntry {
    private String schemaName;
    private String entryId;
    private Hashtable items = new Hashtable();

    public SimpleEntry() {
    }

    public SimpleEntry(String schemaName, String entryId) {
        this.schemaName = schemaName;
        this.entryId = entryId;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public Hashtable getEntryItems() {
        return items;
    }

    public void setEntryItems(Hashtable items) {
        this.items = items;
    }

    /** The value as text (a date in the reading helper's format, a selection's label, an attachment's file name). */
    public String getEntryFieldValue(String fieldId) {
        SimpleEntryItems item = (SimpleEntryItems) items.get(fieldId);
        if (item == null) {
            return null;
        }
        return item.getValue() == null ? "" : item.getValue().toString();
    }

    public Value getEntryFieldValueObject(String fieldId) {
        SimpleEntryItems item = (SimpleEntryItems) items.get(fieldId);
        return item == null ? null : item.getValue();
    }

    public String getEntryFieldType(String fieldId) {
        SimpleEntryItems item = (SimpleEntryItems) items.get(fieldId);
        return item == null ? null : item.getFieldType();
    }

    public void setEntryFieldValue(String fieldId, String value) {
        setEntryFieldValue(fieldId, new Value(value));
    }

    public void setEntryFieldValue(String fieldId, Value value) {
        SimpleEntryItems item = (SimpleEntryItems) items.get(fieldId);
        if (item == null) {
            items.put(fieldId, new SimpleEntryItems(fieldId, value, null));
        } else {
            item.setValue(value);
        }
    }
}
