package com.kd.kineticSurvey.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.testing.ArServerTestSupport;

/** The record creator's failure branch: an error response instead of a thrown exception. */
public class KineticRecordCreatorTest {
    @Rule
    public ArServerTestSupport ar = new ArServerTestSupport();

    @Test
    public void eventOnAFormThatDoesNotExistGivesTheErrorAndItsException() throws Exception {
        ar.sql("INSERT INTO KS_SRV_CustomerSurvey_base (C179, C700000800, C700001806) VALUES ('S1', 'T1', 'Alice')");
        // Event E2 targets a form that does not exist, with one mapping to field 8 from the
        // submission's name.
        ar.sql("INSERT INTO KS_SRV_FormEventInstance (C179, C700000800, C700000040) VALUES ('E2', 'T1', 'KS_NoSuchForm')");
        ar.sql("INSERT INTO KS_SRV_FieldMap (C700000800, C700008060, C700000872, C700000873) VALUES ('T1', 'E2', '8', '<FLD>Name;700001806;BASE</FLD>')");

        // A failure comes back in the response rather than as a thrown exception.
        KineticRecordCreatorResponse response = new KineticRecordCreator().createRecord("E2", "S1", "TASK3", RemedyHandler.getDefaultHelperContext());

        assertEquals("Error", response.getCommunicationStatus());
        assertTrue(response.getLastMessage().contains("TASK3"));
        // The server's error (303) is carried in the last exception, and the task ID appears in
        // the message.
        assertTrue(response.getLastException(), response.getLastException().contains("ERROR (303)"));
        assertNull(response.getRelatedId());
        // The failure is also recorded in KS_ACC_Exception_Handler with KineticRecordCreator as
        // its source, found by the form name.
        assertEquals("KineticRecordCreator", new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext())
                .getSimpleFieldValue("KS_ACC_Exception_Handler", "'700000202' LIKE \"%KS_NoSuchForm%\"", "700000201"));
    }
}
