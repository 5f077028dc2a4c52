package com.kd.kineticSurvey.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.testing.WebAppTestSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Encrypting a string (KDEncrypter) for the settings file's passwords. */
public class KDEncrypterTest {

    private static WebAppTestSupport app;

    @BeforeClass
    public static void startApplication() throws Exception {
        app = WebAppTestSupport.start();
    }

    @AfterClass
    public static void stopApplication() throws Exception {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void theEncryptedValueInTheSettingsLogsTheDefaultUserInAtTheNextStart() throws Exception {
        // The default user has to exist with this password, or logging it in at load would fail.
        app.sql("INSERT INTO \"USER\" (C101, C102) VALUES ('joe', 'secret')");
        app.get("AdminConsole");
        app.logIn("Demo", "", "Config", "AdminConsole");

        String page = app.get("KDEncrypter?USER_STRING=secret").body;
        // The encrypted form of "secret" is the value of the page's text input.
        Matcher value = Pattern.compile("<input size=80 type='text' value='([^']+)'>").matcher(page);
        assertTrue(page, value.find());

        File settings = new File(app.getWebAppDir(), "WEB-INF/ksrconfig.properties");
        Properties p = new Properties();
        InputStream in = new FileInputStream(settings);
        p.load(in);
        in.close();
        p.setProperty("DEFAULT_USER", "joe");
        // The encrypted text goes in, and with ENCRYPT_PASSWORD TRUE loading turns it back into
        // "secret".
        p.setProperty("DEFAULT_PWD", value.group(1));
        p.setProperty("ENCRYPT_PASSWORD", "TRUE");
        // Every other setting was loaded first, so rewriting the file keeps it.
        OutputStream out = new FileOutputStream(settings);
        p.store(out, null);
        out.close();
        // What SurveyInit does at the start: load the settings and log the default user in.
        SurveyUtilities.loadSurveyProperties();
        assertEquals("secret", RemedyHandler.DEFAULT_PWD);
        assertEquals("joe", RemedyHandler.getDefaultHelperContext().getUserName());
    }
}
