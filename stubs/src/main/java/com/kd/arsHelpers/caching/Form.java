/*
 * Stand-in for the helper library com.kd.arsHelpers.caching: Form, a form's definition as cached
 * by FormCache (here the length limits of its fields).
 */
package com.kd.arsHelpers.caching;

import com.remedy.arsys.api.ARException;
import com.remedy.arsys.api.FormDefs;

public class Form {
    private final FormDefs.Form definition;

    Form(FormDefs.Form definition) {
        this.definition = definition;
    }

    /** The most characters the field takes (0: no limit, or not a character field); null for no such field. */
    public Integer getFieldLimit(String fieldId) {
        FormDefs.Field field;
        try {
            field = definition.field(fieldId);
        } catch (ARException e) {
            return null;
        }
        return field.type.equals("character") ? field.length : 0;
    }
}
