/*
 * Stand-in for the helper library com.kd.arsHelpers: SimpleEntryItems, one field of a
 * SimpleEntry: its id, its Value and its type (CHAR, INTEGER, DECIMAL, TIME, ENUM, ATTACHMENT, as
 * read from the server; null when set by the caller).
 */
package com.kd.arsHelpers;

import com.remedy.arsys.api.Value;

public class SimpleEntryItems {
    private String fieldId;
    private Value value;
    private String fieldType;

    public SimpleEntryItems() {
    }

    public SimpleEntryItems(String fieldId, Value value, String fieldType) {
        this.fieldId = fieldId;
        this.value = value;
        this.fieldType = fieldType;
    }

    public String getFieldID() {
        return fieldId;
    }

    public void setFieldID(String fieldId) {
        this.fieldId = fieldId;
    }

    public Value getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = new Value(value);
    }

    public void setValue(Value value) {
        this.value = value;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }
}
