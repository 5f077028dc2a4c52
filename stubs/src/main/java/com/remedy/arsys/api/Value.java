/*
 * Stand-in for the AR System Java API: Value, the value of a field (text, a number or an
 * AttachmentInfo; see Entry for what it holds per field type).
 */
package com.remedy.arsys.api;

public class Value {
    private final Object value;

    public Value(int v) {
        value = Integer.valueOf(v);
    }

    public Value(String v) {
        value = v;
    }

    public Value(AttachmentInfo v) {
        value = v;
    }

    public Object getValue() {
        return value;
    }

    /** The value as text: "" when empty, the file name of an attachment. */
    public String toString() {
        if (value instanceof AttachmentInfo) {
            return String.valueOf(((AttachmentInfo) value).getName());
        }
        return value == null ? "" : value.toString();
    }
}
