/*
 * Read-only view of one template record from the form named by FORM. The adapter finds it by the
 * id field and loads the fields in FIELDS, and each getter reads one of those fields from the
 * wrapped entry.
 */
package com.kd.ksr.bridges.beans;

import com.kd.arsHelpers.SimpleEntry;

public class Form {
    public static final String FORM = "KS_SRV_SurveyTemplate";

    public static final String FIELD_CATALOG_ID           = "700001923";
    public static final String FIELD_CATALOG_NAME         = "600000500";
    public static final String FIELD_FORM_ID              = "179";
    public static final String FIELD_FORM_NAME            = "700001000";
    public static final String FIELD_REQUIRES_AUTHENTICATION = "700003001";

    public static final String[] FIELDS = {
        FIELD_CATALOG_ID,
        FIELD_CATALOG_NAME,
        FIELD_FORM_ID,
        FIELD_FORM_NAME,
        FIELD_REQUIRES_AUTHENTICATION
    };

    private SimpleEntry entry;

    public Form(SimpleEntry entry) {
        this.entry = entry;
    }

    public String getCatalogId() {
        return this.entry.getEntryFieldValue(FIELD_CATALOG_ID);
    }

    public String getCatalogName() {
        return this.entry.getEntryFieldValue(FIELD_CATALOG_NAME);
    }

    public String getId() {
        return this.entry.getEntryFieldValue(FIELD_FORM_ID);
    }

    public String getName() {
        return this.entry.getEntryFieldValue(FIELD_FORM_NAME);
    }

    /**
     * Returns true only when the field holds exactly Require Authentication, matching case. Any
     * other text, or a null value, gives false.
     */
    public boolean requiresAuthentication() {
        return "Require Authentication".equals(this.entry.getEntryFieldValue(
            FIELD_REQUIRES_AUTHENTICATION));
    }
}
