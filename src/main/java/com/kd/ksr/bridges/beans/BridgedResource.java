/*
 * Read-only view of one bridged-resource record returned by the adapter. The adapter queries the
 * form named by FORM, matching on the field-id constants, and requests exactly the fields in
 * FIELDS. Each getter reads one of those fields from the wrapped entry by its id.
 */
package com.kd.ksr.bridges.beans;

import com.kd.arsHelpers.SimpleEntry;

public class BridgedResource {
    public static final String FORM = "KS_RQT_BridgedResource";

    public static final String FIELD_FORM_ID                  = "760000804";
    public static final String FIELD_ID                       = "179";
    public static final String FIELD_LABEL_ATTRIBUTE_NAME     = "760000803";
    public static final String FIELD_MODEL_NAME               = "760000200";
    public static final String FIELD_QUALIFICATION_NAME       = "760000400";
    public static final String FIELD_QUALIFICATION_TYPE       = "760000402";
    public static final String FIELD_SOURCE                   = "760000800";
    public static final String FIELD_SOURCE_ID                = "760000801";
    public static final String FIELD_VALUE_ATTRIBUTE_NAME     = "760000802";

    /**
     * The field ids requested in each query. Every field a getter reads is listed here; a getter
     * whose field is missing from this list would read from an entry that was not loaded with that
     * field.
     */
    public static final String[] FIELDS = {
        FIELD_FORM_ID,
        FIELD_ID,
        FIELD_LABEL_ATTRIBUTE_NAME,
        FIELD_MODEL_NAME,
        FIELD_QUALIFICATION_NAME,
        FIELD_QUALIFICATION_TYPE,
        FIELD_SOURCE,
        FIELD_SOURCE_ID,
        FIELD_VALUE_ATTRIBUTE_NAME
    };

    /**
     * Single source of the bean's values. No value is copied out, so each getter reads the entry
     * at call time.
     */
    private SimpleEntry entry;

    public BridgedResource(SimpleEntry entry) {
        this.entry = entry;
    }

    public String getFormId() {
        return this.entry.getEntryFieldValue(FIELD_FORM_ID);
    }

    public String getId() {
        return this.entry.getEntryFieldValue(FIELD_ID);
    }

    public String getLabelAttribute() {
        return this.entry.getEntryFieldValue(FIELD_LABEL_ATTRIBUTE_NAME);
    }

    public String getModelName() {
        return this.entry.getEntryFieldValue(FIELD_MODEL_NAME);
    }

    public String getQualificationName() {
        return this.entry.getEntryFieldValue(FIELD_QUALIFICATION_NAME);
    }

    public String getQualificationType() {
        return this.entry.getEntryFieldValue(FIELD_QUALIFICATION_TYPE);
    }

    public String getSource() {
        return this.entry.getEntryFieldValue(FIELD_SOURCE);
    }

    public String getSourceId() {
        return this.entry.getEntryFieldValue(FIELD_SOURCE_ID);
    }

    public String getValueAttribute() {
        return this.entry.getEntryFieldValue(FIELD_VALUE_ATTRIBUTE_NAME);
    }
}
