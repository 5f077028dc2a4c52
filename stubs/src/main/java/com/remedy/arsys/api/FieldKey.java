/*
 * Stand-in for the AR System Java API: FieldKey, a field of a form.
 */
package com.remedy.arsys.api;

public class FieldKey {
    final NameID schema;
    final FieldID field;

    public FieldKey(NameID schema, FieldID field) {
        this.schema = schema;
        this.field = field;
    }
}
