package com.kd.kineticSurvey.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.testing.WebAppTestSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saving the web properties (ConfigServlet) from the console's edit form, and the rules by which
 * the save stores the default user's password.
 */
public class ConfigServletTest {

    private static WebAppTestSupport app;

    @BeforeClass
    public static void startApplication() throws Exception {
        app = WebAppTestSupport.start();
        app.sql("INSERT INTO \"USER\" (C101, C102, C104) VALUES ('joe', 'secret', 'Administrator')");
        app.sql("INSERT INTO KS_SRV_WebUserMessage (C7, C700002315, C700002319) VALUES (0, 'Generic Error', 'Something went wrong.')");
        app.get("AdminConsole");
        app.logIn("Demo", "", "Config", "AdminConsole");
    }

    @AfterClass
    public static void stopApplication() throws Exception {
        if (app != null) {
            app.stop();
        }
    }

    /** Each test starts from joe as the default user, his password stored as typed. */
    @Before
    public void plainPassword() throws Exception {
        assertEquals("Properties were saved and refreshed.", save("ENCRYPT_PASSWORD", "false", "DEFAULT_USER", "joe", "DEFAULT_PWD", "secret"));
    }

    @Test
    public void theSavedEncryptedPasswordLogsTheDefaultUserIn() throws Exception {
        app.sql("UPDATE \"USER\" SET C102 = 'changed' WHERE C101 = 'joe'");
        try {
            String message = save("DEFAULT_LOG_LEVEL", "INFO", "DEFAULT_PWD", "changed", "ENCRYPT_PASSWORD", "true");

            assertEquals("Properties were saved and refreshed.", message);
            Properties file = file();
            assertEquals("INFO", file.getProperty("DEFAULT_LOG_LEVEL"));
            assertNotEquals("changed", file.getProperty("DEFAULT_PWD"));
            // What the start-up does with the file: load it and log the default user in.
            SurveyUtilities.loadSurveyProperties();
            assertEquals("changed", RemedyHandler.DEFAULT_PWD);
            assertEquals("joe", RemedyHandler.getDefaultHelperContext().getUserName());
        } finally {
            app.sql("UPDATE \"USER\" SET C102 = 'secret' WHERE C101 = 'joe'");
        }
    }

    @Test
    public void aPasswordTheServerRefusesShowsTheFailure() throws Exception {
        assertTrue(save("DEFAULT_PWD", "guess").startsWith("Properties were saved, but could not be refreshed."));
    }

    @Test
    public void anUnchangedPasswordIsEncryptedOnlyWhenEncryptionIsSwitchedOn() throws Exception {
        assertEquals("Properties were saved and refreshed.", save("DEFAULT_LOG_LEVEL", "WARN"));
        assertEquals("unchanged, encryption off", "secret", file().getProperty("DEFAULT_PWD"));

        save("ENCRYPT_PASSWORD", "true");
        String encrypted = file().getProperty("DEFAULT_PWD");
        assertNotEquals("switched on", "secret", encrypted);
        assertEquals("secret", SurveyUtilities.determinePassword(encrypted, "TRUE", RemedyHandler.ENCRYPTION_SEED, "DEFAULT_PWD"));

        assertEquals("Properties were saved and refreshed.", save("DEFAULT_LOG_LEVEL", "INFO"));
        assertEquals("unchanged, encryption on", encrypted, file().getProperty("DEFAULT_PWD"));

        assertEquals("Properties were saved and refreshed.", save("ENCRYPT_PASSWORD", "false"));
        assertEquals("switched off", "secret", file().getProperty("DEFAULT_PWD"));
    }

    @Test
    public void aChangedPasswordIsStoredAsTypedWhileEncryptionIsOff() throws Exception {
        app.sql("UPDATE \"USER\" SET C102 = 'other' WHERE C101 = 'joe'");
        try {
            assertEquals("Properties were saved and refreshed.", save("DEFAULT_PWD", "other"));
            assertEquals("other", file().getProperty("DEFAULT_PWD"));
        } finally {
            app.sql("UPDATE \"USER\" SET C102 = 'secret' WHERE C101 = 'joe'");
        }
    }

    /** A save that fails (here a post without the password fields) shows the error page, and saves nothing. */
    @Test
    public void aFailingSaveShowsTheErrorPage() throws Exception {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("DEFAULT_LOG_LEVEL", "WARN");
        fields.put("UpdateProperties", "Save");

        WebAppTestSupport.Response r = app.post("ConfigServlet", fields);

        assertEquals(r.toString(), 200, r.status);
        assertTrue(r.body, r.body.contains("Something went wrong."));
        assertEquals("joe", file().getProperty("DEFAULT_USER"));
    }

    /**
     * Opens the edit form, posts its fields as shown with the given name/value pairs changed, and
     * answers the message that the console shows afterwards.
     */
    private static String save(String... changes) throws Exception {
        assertEquals(302, app.get("ConfigServlet?configPage=edit").status);
        String page = app.get("AdminConsole").body;
        Map<String, String> fields = new LinkedHashMap<String, String>();
        Matcher input = Pattern.compile("<input type=\"(text|password|checkbox)\" name=\"([^\"]+)\" value=\"([^\"]*)\"([^>]*)>").matcher(page);
        while (input.find()) {
            if (!input.group(1).equals("checkbox") || input.group(4).contains("checked")) {
                fields.put(input.group(2), StringEscapeUtils.unescapeHtml4(input.group(3)));
            }
        }
        Matcher select = Pattern.compile("<select name=\"([^\"]+)\">(.*?)</select>", Pattern.DOTALL).matcher(page);
        while (select.find()) {
            Matcher selected = Pattern.compile("<option value=\"([^\"]*)\" selected").matcher(select.group(2));
            fields.put(select.group(1), selected.find() ? selected.group(1) : "");
        }
        assertTrue(page, fields.containsKey("DEFAULT_PWD") && fields.containsKey("ENCRYPT_PASSWORD"));
        for (int i = 0; i < changes.length; i += 2) {
            fields.put(changes[i], changes[i + 1]);
        }
        fields.put("UpdateProperties", "Save");
        assertEquals(app.url("AdminConsole"), app.post("ConfigServlet", fields).location);
        Matcher message = Pattern.compile("<p id=\"config(?:Success|Error)Message\"[^>]*>(.*?)</p>").matcher(app.get("AdminConsole").body);
        return message.find() ? message.group(1) : "";
    }

    private static Properties file() throws Exception {
        Properties p = new Properties();
        InputStream in = new FileInputStream(new File(app.getWebAppDir(), "WEB-INF/ksrconfig.properties"));
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return p;
    }
}
