/*
 * Stand-in for the AR System Java API: EntryItem, one field of an Entry: its FieldID and Value
 * (see Entry for what the Value holds per field type).
 */
package com.remedy.arsys.api;

public class EntryItem {
    private FieldID fieldId;
    private Value value;

    public EntryItem() {
    }

    public EntryItem(FieldID fieldId, Value value) {
        this.fieldId = fieldId;
        this.value = value;
    }

    public FieldID getFieldID() {
        return fieldId;
    }

    public Value getValue() {
        return value;
    }

    public void setValue(FieldID fieldId, Value value) {
        this.fieldId = fieldId;
        this.value = value;
    }
}
