/*
 * Stand-in for the AR System Java API: Field, a field definition of a form (its id).
 */
package com.remedy.arsys.api;

public class Field {
    private final FieldID fieldId;

    Field(FieldID fieldId) {
        this.fieldId = fieldId;
    }

    public FieldID getFieldID() {
        return fieldId;
    }
}
