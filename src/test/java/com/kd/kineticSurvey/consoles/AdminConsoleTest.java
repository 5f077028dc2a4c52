package com.kd.kineticSurvey.consoles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.kd.testing.WebAppTestSupport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin console (AdminConsole and adminConsole.jsp): an AR administrator who logs in through
 * the console's gate sees each tab, and the information beans run on it.
 */
public class AdminConsoleTest {

    /**
     * One application serves every test in the class and is stopped once at the end.
     */
    private static WebAppTestSupport app;

    @BeforeClass
    public static void startApplication() throws Exception {
        app = WebAppTestSupport.start();
    }

    @AfterClass
    public static void stopApplication() throws Exception {
        // Null when startup failed.
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void anAdministratorSeesEachTabAndTheConsoleInformation() throws Exception {
        // Before login the console redirects to login.jsp. After logIn the user is redirected back
        // to the console.
        assertTrue(app.get("AdminConsole").location.endsWith("/login.jsp"));
        assertEquals(app.url("AdminConsole"), app.logIn("Demo", "", "Config", "AdminConsole").location);

        String properties = app.get("AdminConsole").body;
        assertTrue(properties, properties.contains("<div id=\"web_properties\">"));
        assertTrue(properties.contains("<tr><td>DEFAULT_USER</td><td>Demo</td></tr>"));

        String information = app.get("AdminConsole?curActive=information").body;
        assertTrue(information, information.contains("<tr><td>Survey License Key</td><td colspan=\"5\">No licence is installed.</td></tr>"));
        assertTrue(information.contains("Manager licence check completed."));
        assertTrue("library versions", information.contains("<tr><td>Log4j</td>"));
        assertTrue("system information", information.contains("<tr><td>Web Server</td><td>jetty/"));

        String log = app.get("AdminConsole?curActive=log").body;
        assertTrue(log, log.contains("Current logger level: <b id=\"loggerLevel\">ALL</b>"));
        assertTrue(log.contains("Manager license check completed"));

        assertTrue(app.get("AdminConsole?curActive=import").body.contains("name=\"UploadFileName\""));
        assertTrue(app.get("AdminConsole?curActive=export").body.contains("<option value=\"Kinetic Survey\">Kinetic Survey</option>"));
        Map<String, String> start = new LinkedHashMap<String, String>();
        start.put("operation", "START");
        start.put("curActive", "task_manager");
        // The START post answers with a redirect back to the console. The task tab then shows the
        // poller state.
        assertEquals(app.url("AdminConsole"), app.post("TaskManagerServlet", start).location);
        String tasks = app.get("AdminConsole").body;
        assertTrue(tasks, tasks.contains("Record poller state: <b id=\"pollerState\">BUILT</b>"));
    }

    /** The log tab shows the log from a copy (LogViewer), and leaves no file open on the copy. */
    @Test
    public void theLogTabLeavesNoFileOpenOnTheLogsCopy() throws Exception {
        // /proc/self/fd exists only on Linux. Assume skips the test elsewhere instead of failing
        // it.
        File openFiles = new File("/proc/self/fd");
        Assume.assumeTrue("the process's open files can be listed", openFiles.isDirectory());
        // Logs in itself, because JUnit does not fix the order in which the two tests run.
        app.logIn("Demo", "", "Config", "AdminConsole");

        assertTrue(app.get("AdminConsole?curActive=log").body.contains("Manager license check completed"));

        // Matched with startsWith, so any file whose path begins with the copy's path counts as
        // the copy.
        String copy = new File(System.getProperty("java.io.tmpdir"), "tempLogFile").getPath();
        for (File open : openFiles.listFiles()) {
            try {
                // Each descriptor is a link to the file it has open.
                String file = Files.readSymbolicLink(open.toPath()).toString();
                assertTrue(file + " is open", !file.startsWith(copy));
            } catch (IOException closedMeanwhile) {
                // a descriptor closed while the list was read
            }
        }
    }
}
