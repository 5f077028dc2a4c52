/*
 * Read-only view of one parameter record. The adapter fetches every record whose bridged-resource
 * id matches, and each getter reads one field by id.
 */
package com.kd.ksr.bridges.beans;

import com.kd.arsHelpers.SimpleEntry;

public class BridgedResourceParameter {
    public static final String FORM = "KS_RQT_BridgedResourceParameter";

    public static final String FIELD_BRIDGED_RESOURCE_ID  = "760000901";
    public static final String FIELD_PARAMETER_NAME       = "760000500";
    public static final String FIELD_PARAMETER_VALUE      = "760000900";

    /**
     * All three fields read by the getters are listed here, so each query loads every value this
     * bean exposes.
     */
    public static final String[] FIELDS = { 
        FIELD_BRIDGED_RESOURCE_ID,
        FIELD_PARAMETER_NAME,
        FIELD_PARAMETER_VALUE
    };

    private SimpleEntry entry;

    public BridgedResourceParameter(SimpleEntry entry) {
        this.entry = entry;
    }

    public String getBridgedResourceId() {
        return this.entry.getEntryFieldValue(FIELD_BRIDGED_RESOURCE_ID);
    }

    public String getParameterName() {
        return this.entry.getEntryFieldValue(FIELD_PARAMETER_NAME);
    }

    public String getParameterValue() {
        return this.entry.getEntryFieldValue(FIELD_PARAMETER_VALUE);
    }
}
