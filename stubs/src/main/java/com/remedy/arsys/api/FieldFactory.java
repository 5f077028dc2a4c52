/*
 * Stand-in for the AR System Java API: FieldFactory, finds a field definition on the server.
 */
package com.remedy.arsys.api;

public class FieldFactory {
    private static final FieldFactory FACTORY = new FieldFactory();

    public static FieldFactory getFactory() {
        return FACTORY;
    }

    /** The field of the key; an AR error when the form or the field does not exist. */
    public Field findByKey(ARServerUser context, FieldKey key, FieldCriteria criteria) throws ARException {
        ArServer.of(context).authenticate(context);
        FormDefs.Field f = FormDefs.form(key.schema.toString()).field(key.field.toString());
        return new Field(new FieldID(f.id));
    }
}
