package com.kd.kineticSurvey.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.kd.testing.WebAppTestSupport;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start-up (SurveyInit): the application started in Jetty loads its settings and logs its default
 * user in to a fresh AR server stand-in store.
 */
public class SurveyInitTest {

    private static WebAppTestSupport app;

    @BeforeClass
    public static void startApplication() throws Exception {
        // The application starts once for the class. The defaults checked below are static and are
        // set only at start-up.
        app = WebAppTestSupport.start();
    }

    @AfterClass
    public static void stopApplication() throws Exception {
        // app is null when start-up failed, so the failure is reported rather than a
        // NullPointerException.
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void startUpLogsTheDefaultUserIn() throws Exception {
        assertEquals("the application answers", 200, app.get("DeployResource").status);
        // Both are set only by the log-in at start-up (RemedyHandler.setDefaults).
        assertTrue("Demo, the stand-in server's administrator, is logged in as the default user",
                   RemedyHandler.isDefaultUserAdmin());
        // "Unknown" is what the assertion's message takes to mean that no version was read.
        assertNotEquals("the AR server's version was read", "Unknown", RemedyHandler.getServerVersionString());
    }
}
