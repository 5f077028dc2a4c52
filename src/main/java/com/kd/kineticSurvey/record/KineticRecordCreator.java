package com.kd.kineticSurvey.record;

import com.kd.arsHelpers.HelperContext;

/**
 * Creates the record that an outbound "ARSystem-Form" task asks for.
 */
public class KineticRecordCreator {

    public KineticRecordCreatorResponse createRecord(String eventId, String customerSurveyId, String taskId, HelperContext context) throws Exception {
        throw new UnsupportedOperationException("KineticRecordCreator: record creation is not written yet");
    }
}
