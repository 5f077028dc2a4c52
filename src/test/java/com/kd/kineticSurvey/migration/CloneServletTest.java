package com.kd.kineticSurvey.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.kd.testing.WebAppTestSupport;
import com.remedy.arsys.api.ArServer;

/**
 * Cloning a template (CloneServlet, behind ManagerFilter, with the cloner script kinetic-cloner.rb;
 * its result in resources/clone.jsp) as a KS_SRV_Manager does in the running application. The
 * servlet finds the script only inside a jar, as the war packs it; the test's application runs from
 * the build's classes, so the built script goes into a jar on the application's class path.
 */
public class CloneServletTest {

    private static final String SERVER = WebAppTestSupport.SERVER_NAME;
    private static final String[] FORMS = {"KS_SRV_SurveyTemplate", "KS_SRV_ContentsElementHTML", "KS_SRV_SurveyQuestion",
        "KS_SRV_PageBranchingOptions", "KS_SRV_Category", "KS_SRV_DataSet", "KS_ACC_Attachment"};
    private static WebAppTestSupport app;
    private static File store;

    @BeforeClass
    public static void startAndLogIn() throws Exception {
        // If /kinetic-cloner.rb is not on the test class path, getResourceAsStream answers null
        // and the first read throws.
        File jar = new File(Files.createTempDirectory("cloner").toFile(), "cloner.jar");
        try (InputStream script = CloneServletTest.class.getResourceAsStream("/kinetic-cloner.rb");
             JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // The script sits at the jar's root under the same name it has on the class path.
            out.putNextEntry(new JarEntry("kinetic-cloner.rb"));
            for (int b; (b = script.read()) >= 0;) {
                out.write(b);
            }
        }
        // The jar's path is passed as an extra class path entry for the application, because the
        // servlet looks for the script only inside a jar.
        app = WebAppTestSupport.start(new Properties(), jar.getPath());
        store = app.getStandinDir();
        TemplateRecords.put(store, SERVER);
        // The KS_SRV_Manager role lets Demo past ManagerFilter to CloneServlet.
        app.sql("UPDATE \"USER\" SET C104 = 'Administrator;KS_SRV_Manager' WHERE C101 = 'Demo'");
        // A 302 is the redirect after a successful log-in.
        assertEquals(302, app.logIn("Demo", "", "Default", "resources/clone.jsp").status);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (app != null) {
            app.stop();
        }
    }

    /** Posts a clone; answers the message page it redirects to. */
    private static String cloneAs(String srv, String newName) throws Exception {
        Map<String, String> form = new LinkedHashMap<String, String>();
        // A null srv leaves the parameter out entirely, which is how the missing template id is
        // posted.
        if (srv != null) {
            form.put("srv", srv);
        }
        form.put("newName", newName);
        form.put("newCatId", "CAT00001");
        form.put("newCatName", "HR");
        form.put("newWebUrl", "intake-copy");
        form.put("newGuid", "");
        WebAppTestSupport.Response response = app.post("CloneServlet", form);
        // Everything up to the context path is stripped before comparing. With no srv posted, the
        // expected location ends in "srv=null".
        assertEquals(response.toString(), "resources/clone.jsp?srv=" + srv, response.location.replaceAll(".*/kinetic/", ""));
        return app.get(response.location).body;
    }

    /** Every row of the query, all columns, one line each. */
    private static String rows(String query) throws Exception {
        StringBuilder rows = new StringBuilder();
        try (Connection c = DriverManager.getConnection(ArServer.jdbcUrl(store, SERVER), "sa", "");
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery(query)) {
            while (rs.next()) {
                // Column names go into the text so that a change in any column shows up when
                // snapshots are compared.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    rows.append(rs.getMetaData().getColumnName(i)).append('=').append(rs.getString(i)).append(' ');
                }
                rows.append('\n');
            }
        }
        return rows.toString();
    }

    private static String firstTemplate() throws Exception {
        String t = TemplateRecords.TEMPLATE_ID;
        // Rows are ordered by C1 so that two snapshots of unchanged data compare equal.
        return rows("SELECT * FROM KS_SRV_SurveyTemplate WHERE C179 = '" + t + "'")
                + rows("SELECT * FROM KS_SRV_ContentsElementHTML WHERE C700000800 = '" + t + "' ORDER BY C1")
                + rows("SELECT * FROM KS_SRV_SurveyQuestion WHERE C700000850 = '" + t + "' ORDER BY C1")
                + rows("SELECT * FROM KS_SRV_PageBranchingOptions WHERE C700000800 = '" + t + "' ORDER BY C1")
                + rows("SELECT * FROM KS_ACC_Attachment WHERE C600000310 = '" + t + "' ORDER BY C1");
    }

    private static String one(String query) throws Exception {
        List<String> values = TemplateRecords.column(store, SERVER, query);
        // Exactly one row must match, and a failure names the query and what it found.
        assertEquals(query + ": " + values, 1, values.size());
        return values.get(0);
    }

    @Test
    public void cloneMakesASecondTemplateWithItsOwnIdsBesideTheFirst() throws Exception {
        String first = firstTemplate();

        String page = cloneAs(TemplateRecords.TEMPLATE_ID, "Copy of Intake Form");

        assertTrue(page, page.contains("<div id=\"cloneSuccessMessage\">Clone complete.</div>"));
        // The clone is found by the posted name, category and web URL. The data set name
        // 'Departments' comes from the first template.
        String clone = one("SELECT C179 FROM KS_SRV_SurveyTemplate WHERE C700001000 = 'Copy of Intake Form'"
                + " AND C600000500 = 'HR' AND C700001923 = 'CAT00001' AND C700002298 = 'intake-copy' AND C700000829 = 'Departments'");
        String page1 = one("SELECT C179 FROM KS_SRV_ContentsElementHTML WHERE C700000800 = '" + clone + "' AND C1002 = 'Page 1'");
        String page2 = one("SELECT C179 FROM KS_SRV_ContentsElementHTML WHERE C700000800 = '" + clone + "' AND C1002 = 'Page 2'");
        String question1 = one("SELECT C179 FROM KS_SRV_SurveyQuestion WHERE C700000850 = '" + clone + "' AND C700002303 = '" + page1
                + "' AND C700001833 = 'Your department?'");
        one("SELECT C179 FROM KS_SRV_SurveyQuestion WHERE C700000850 = '" + clone + "' AND C700002303 = '" + page2
                + "' AND C700001833 = 'Anything <else> & more?'");
        // The clone's branching condition must name the clone's own question id, not the first
        // template's.
        assertEquals("'" + question1 + "' = \"Sales\"", one("SELECT C700001690 FROM KS_SRV_PageBranchingOptions WHERE C700000800 = '"
                + clone + "' AND C700002303 = '" + page1 + "' AND C700002304 = '" + page2 + "'"));
        one("SELECT C179 FROM KS_ACC_Attachment WHERE C600000310 = '" + clone + "' AND C700000001 = 'logo.gif'");
        List<String> ids = TemplateRecords.column(store, SERVER, "SELECT C179 FROM KS_SRV_SurveyTemplate UNION ALL SELECT C179 FROM"
                + " KS_SRV_ContentsElementHTML UNION ALL SELECT C179 FROM KS_SRV_SurveyQuestion UNION ALL SELECT C179 FROM"
                + " KS_SRV_PageBranchingOptions UNION ALL SELECT C179 FROM KS_ACC_Attachment");
        // The first template has 7 records across these five forms: 1 template, 2 pages, 2
        // questions, 1 branch and 1 attachment. The clone adds 7 more, so any reused id brings the
        // count below 14.
        assertEquals("the clone's records have ids of their own: " + ids, 14, ids.stream().distinct().count());
        // The clone uses the existing category CAT00001 and adds no category row.
        assertEquals(Arrays.asList("CAT00001"), TemplateRecords.column(store, SERVER, "SELECT C179 FROM KS_SRV_Category"));
        assertEquals("the first template is unchanged", first, firstTemplate());
    }

    @Test
    public void aNameUsedInTheCategoryOrNoTemplateIsRefusedWithItsMessageAndNothingChanges() throws Exception {
        StringBuilder before = new StringBuilder();
        // The snapshot covers every form, including category and data set, so that nothing may
        // change anywhere.
        for (String form : FORMS) {
            before.append(rows("SELECT * FROM " + form + " ORDER BY C1"));
        }

        // "Intake Form" is the first template's own name in the same category.
        String taken = cloneAs(TemplateRecords.TEMPLATE_ID, "Intake Form");
        String noTemplate = cloneAs(null, "Another Intake");

        assertTrue(taken, taken.contains("<div id=\"cloneErrorMessage\">The template name 'Intake Form' already exists for the"
                + " specified category.  Please choose a new name for the cloned template.</div>"));
        assertTrue(noTemplate, noTemplate.contains("<div id=\"cloneErrorMessage\">The instance Id of the template to clone must be provided.</div>"));
        // The missing-id message must appear on its own, without the name-taken one as well.
        assertFalse("a message is shown once", noTemplate.contains("already exists"));
        StringBuilder after = new StringBuilder();
        for (String form : FORMS) {
            after.append(rows("SELECT * FROM " + form + " ORDER BY C1"));
        }
        assertEquals(before.toString(), after.toString());
        assertEquals("GET shows the message page", 200, app.get("CloneServlet").status);
    }
}
