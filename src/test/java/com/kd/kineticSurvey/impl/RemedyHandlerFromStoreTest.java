package com.kd.kineticSurvey.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;

import com.kd.arsHelpers.HelperContext;
import com.kd.testing.ArServerTestSupport;

/** RemedyHandler's reads and the user's password change against the AR server stand-in. */
public class RemedyHandlerFromStoreTest {
    @Rule
    public ArServerTestSupport ar = new ArServerTestSupport();

    private void config(String item, String value) throws Exception {
        ar.sql("INSERT INTO KS_SRV_ConfigurationValue (C8, C536870913) VALUES (?, ?)", item, value);
    }

    @Test
    public void configurationValueNeedsExactlyOneRow() throws Exception {
        // The RemedyHandler is built without a helper context, unlike the other tests.
        RemedyHandler rh = new RemedyHandler();
        config("Logout Return Page", "home");
        // Two rows for one item make the value count as missing, so it reads back as "", the same
        // as an item with no row at all.
        config("Task Server", "a");
        config("Task Server", "b");

        assertEquals("home", rh.getConfigurationValue("Logout Return Page"));
        assertEquals("", rh.getConfigurationValue("Task Server"));
        assertEquals("", rh.getConfigurationValue("Survey License Key"));
    }

    @Test
    public void licensedCountQueriesFieldsByName() throws Exception {
        String template = "INSERT INTO KS_SRV_SurveyTemplate (C179, C700036000, C600000500) VALUES (?, ?, ?)";
        // Only two of the four rows count. T4 differs from T1 only in application, and T2 and T3
        // differ from T1 only in category.
        ar.sql(template, "T1", "Kinetic Survey", "HR");
        ar.sql(template, "T2", "Kinetic Survey", null);
        ar.sql(template, "T3", "Kinetic Survey", "SYSTEM_DEFAULTS");
        ar.sql(template, "T4", "Kinetic Request", "HR");

        assertEquals(2, new RemedyHandler(RemedyHandler.getDefaultHelperContext()).getLicensedSurveyCount());
    }

    @Test
    public void passwordChangeNeedsTheCurrentPasswordAndTwoEqualNewOnes() throws Exception {
        // C124 = 1 is what makes isForcePwdChange answer true for Joe below.
        ar.sql("INSERT INTO \"USER\" (C101, C102, C124) VALUES ('Joe', 'old', 1)");
        RemedyHandler.checkSupportForUserPasswordChange();
        assertTrue(RemedyHandler.isForcePwdChange("Joe"));
        try {
            // The current password is right here, so the refusal comes only from the two new
            // passwords differing.
            RemedyHandler.changeUserPwd("Joe", "old", "new", "other");
            fail("passwords that differ were taken");
        } catch (Exception e) {
            assertEquals("The new password and its confirmation do not match.", e.getMessage());
        }

        RemedyHandler.changeUserPwd("Joe", "old", "new", "new");

        // A log-in with the new password shows it was stored, and the forced-change flag is
        // cleared by the successful change.
        new HelperContext("Joe", "new", ArServerTestSupport.SERVER, 0, 0).login();
        assertFalse(RemedyHandler.isForcePwdChange("Joe"));
    }
}
