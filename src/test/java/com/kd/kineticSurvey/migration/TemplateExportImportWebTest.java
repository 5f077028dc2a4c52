package com.kd.kineticSurvey.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.kd.testing.WebAppTestSupport;

/**
 * Template export (ExportTemplateServlet, behind AdminConsoleFilter) and import
 * (ImportTemplateServlet, behind ManagerFilter, multipart; its result in templateImportMsg.jsp), as
 * an AR administrator who is also a KS_SRV_Manager uses them in the running application.
 */
public class TemplateExportImportWebTest {

    private static final String SERVER = WebAppTestSupport.SERVER_NAME;
    private static WebAppTestSupport app;
    private static File store;

    @BeforeClass
    public static void startAndLogIn() throws Exception {
        app = WebAppTestSupport.start();
        store = app.getStandinDir();
        TemplateRecords.put(store, SERVER);
        // Administrator gets Demo past AdminConsoleFilter, and KS_SRV_Manager gets Demo past
        // ManagerFilter.
        TemplateRecords.sql(store, SERVER, "UPDATE \"USER\" SET C104 = 'Administrator;KS_SRV_Manager' WHERE C101 = 'Demo'");
        assertEquals(302, app.logIn("Demo", "", "Config", "AdminConsole").status);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (app != null) {
            app.stop();
        }
    }

    /** The export tab's request; answers the zip it wrote under work/ (checked to be served there). */
    private static File export() throws Exception {
        File work = new File(app.getWebAppDir(), "work");
        // listFiles answers null while work/ does not exist yet. The new zip is the .zip file
        // missing from this earlier listing.
        File[] before = work.listFiles();
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("ACTION", "exportTemplate");
        form.put("application", "Kinetic Survey");
        form.put("categoryInstanceId", "CAT00001");
        form.put("templateInstanceId", TemplateRecords.TEMPLATE_ID);
        form.put("inclCategory", "on");
        form.put("inclDataSet", "on");
        form.put("inclMsgTemplates", "on");
        WebAppTestSupport.Response response = app.post("ExportTemplateServlet", form);
        // The export redirects back to AdminConsole.
        assertEquals(response.toString(), "AdminConsole", response.location.replaceAll(".*/", ""));
        File zip = null;
        for (File f : work.listFiles()) {
            if (f.getName().endsWith(".zip") && (before == null || !Arrays.asList(before).contains(f))) {
                zip = f;
            }
        }
        assertTrue("a new zip in work/", zip != null);
        assertEquals("the zip is served from work/", 200, app.get("work/" + zip.getName()).status);
        return zip;
    }

    private static Map<String, String> zipContents(File zip) throws Exception {
        Map<String, String> contents = new LinkedHashMap<String, String>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                // Each chunk grows the array by n bytes and is copied onto its end. Entries are
                // decoded as UTF-8 text.
                byte[] bytes = new byte[0];
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0;) {
                    bytes = Arrays.copyOf(bytes, bytes.length + n);
                    System.arraycopy(buffer, 0, bytes, bytes.length - n, n);
                }
                contents.put(e.getName(), new String(bytes, StandardCharsets.UTF_8));
            }
        }
        return contents;
    }

    private static WebAppTestSupport.Response upload(File zip, String... fields) throws Exception {
        Map<String, String> form = new LinkedHashMap<String, String>();
        // Arguments come in name/value pairs, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        return app.postMultipart("ImportTemplateServlet", form, "UploadFileName", zip);
    }

    private static String questions() throws Exception {
        // C3 is included so that create dates can be checked after an overwrite.
        return TemplateRecords.column(store, SERVER, "SELECT C179 || ':' || C700001833 || ':' || C3 FROM KS_SRV_SurveyQuestion ORDER BY C179").toString();
    }

    @Test
    public void exportTabZipsOneXmlFilePerFormWithRecordsAndTheCounts() throws Exception {
        Map<String, String> zip = zipContents(export());

        // A TreeSet is used so that the order of zip entries does not matter.
        assertEquals(new TreeSet<String>(Arrays.asList("KS_ExportInfo.txt", "KS_ACC_Attachment.xml", "KS_SRV_Category.xml",
                "KS_SRV_ContentsElementHTML.xml", "KS_SRV_DataSet.xml", "KS_SRV_PageBranchingOptions.xml",
                "KS_SRV_SurveyQuestion.xml", "KS_SRV_SurveyTemplate.xml")), new TreeSet<String>(zip.keySet()));
        String info = zip.get("KS_ExportInfo.txt");
        assertTrue(info, info.contains("TEMPLATE NAME: Intake Form\n"));
        assertTrue(info, info.contains("ARSERVER EXPORTED FROM: " + SERVER + "\n"));
        for (String count : new String[] {"-KS_ACC_Attachment: 1", "-KS_SRV_ContentsElementHTML: 2", "-KS_SRV_SurveyQuestion: 2",
                "-KS_SRV_PageBranchingOptions: 1", "-KS_SRV_DataSet: 2", "-KS_SRV_SurveyTemplate: 1", "-KS_TSK_Tree: 0"}) {
            // The trailing newline keeps a count such as "-KS_SRV_DataSet: 2" from matching 20.
            assertTrue(count + " in\n" + info, info.contains(count + "\n"));
        }
    }

    @Test
    public void importRecreatesTheTemplateThenReportsTheDifferencesAndOverwritesOnConfirmation() throws Exception {
        // The zip is copied under its own name, intake.zip, which the report is expected to show.
        // The export in work/ is left in place.
        File zip = new File(Files.createTempDirectory("import").toFile(), "intake.zip");
        Files.copy(export().toPath(), zip.toPath());
        // The template's forms are emptied so that the first upload creates everything.
        for (String form : new String[] {"KS_SRV_Category", "KS_SRV_SurveyTemplate", "KS_SRV_ContentsElementHTML", "KS_SRV_SurveyQuestion",
                "KS_SRV_PageBranchingOptions", "KS_SRV_DataSet", "KS_ACC_Attachment"}) {
            TemplateRecords.sql(store, SERVER, "DELETE FROM " + form);
        }

        String created = upload(zip).body;
        assertTrue(created, created.contains("IMPORT TEMPLATE NAME: Intake Form"));
        // The first import keeps the exported create date 1000000000.
        assertEquals("[QST00001:Your department?:1000000000, QST00002:Anything <else> & more?:1000000000]", questions());
        assertEquals("[COMPLETE_IMPORT]", TemplateRecords.column(store, SERVER, "SELECT C600000042 FROM KS_SRV_SurveyTemplate").toString());
        assertEquals(Collections.singletonList(TemplateRecords.hex(TemplateRecords.HEADER_IMAGE)), TemplateRecords.column(store, SERVER,
                "SELECT LOWER(RAWTOHEX(C700000001_DATA)) FROM KS_ACC_Attachment WHERE C179 = 'ATT00001' AND C700000001 = 'logo.gif'"));
        // The total of 7 is 1 category, 2 pages, 1 branch, 2 data sets and 1 template.
        assertEquals(7, TemplateRecords.column(store, SERVER, "SELECT C179 FROM KS_SRV_Category UNION ALL SELECT C179 FROM KS_SRV_ContentsElementHTML"
                + " UNION ALL SELECT C179 FROM KS_SRV_PageBranchingOptions UNION ALL SELECT C179 FROM KS_SRV_DataSet UNION ALL SELECT C179"
                + " FROM KS_SRV_SurveyTemplate").size());

        // One question is changed, one is removed and one is added, so the report has an entry in
        // each column.
        TemplateRecords.sql(store, SERVER, "UPDATE KS_SRV_SurveyQuestion SET C700001833 = 'Changed' WHERE C179 = 'QST00001'");
        TemplateRecords.sql(store, SERVER, "DELETE FROM KS_SRV_SurveyQuestion WHERE C179 = 'QST00002'");
        TemplateRecords.sql(store, SERVER, "INSERT INTO KS_SRV_SurveyQuestion (C179, C700000850, C700001833) VALUES ('QST00003', ?, 'Extra')",
                TemplateRecords.TEMPLATE_ID);
        String report = upload(zip).body;
        assertTrue(report, report.contains("This template exists on the destination Remedy server!"));
        // Question text is HTML-escaped in the report. The columns are the form, what exists only
        // in the import, what exists only on the server, and the overwrite count.
        assertTrue(report, report.contains("<tr valign='top'><td>Questions</td><td><ul><li>Anything &lt;else&gt; &amp; more?</li></ul></td>"
                + "<td><ul><li>Extra</li></ul></td><td><ul><li>1 item will be overwritten</li></ul></td></tr>"));
        assertTrue("asks for the zip again to confirm", report.contains("name=\"overwriteConfirm\"") && report.contains("<b>intake.zip</b>"));
        // The report upload writes nothing, so the changed text is still there.
        assertTrue("nothing written yet", questions().contains("QST00001:Changed:"));

        // With ResetCreateDate, the question created again gets a new create date, and the
        // overwrite removes QST00003.
        String overwritten = upload(zip, "overwriteConfirm", "true", "ResetCreateDate", "true").body;
        assertTrue(overwritten, overwritten.contains("IMPORT TEMPLATE NAME: Intake Form"));
        String now = questions();
        assertTrue(now, now.startsWith("[QST00001:Your department?:1000000000, QST00002:Anything <else> & more?:"));
        assertTrue("the question created again has a new create date: " + now, !now.endsWith(":1000000000]") && !now.contains("QST00003"));
    }

    @Test
    public void importingTheExportedZipLeavesTheExportInWork() throws Exception {
        File zip = export();

        // overwriteConfirm is sent on the first upload, so no report step comes in between.
        String imported = upload(zip, "overwriteConfirm", "true").body;

        assertTrue(imported, imported.contains("IMPORT TEMPLATE NAME: Intake Form"));
        assertEquals("the export is still served from work/", 200, app.get("work/" + zip.getName()).status);
    }

    @Test
    public void anExportWhoseServerLogInFailsSendsTheUserBackToTheConsole() throws Exception {
        TemplateRecords.sql(store, SERVER, "INSERT INTO \"USER\" (C101, C102, C104) VALUES ('ann', 'pw', 'Administrator')");
        // Clearing cookies drops Demo's session so that ann logs in fresh.
        app.clearCookies();
        try {
            assertEquals(302, app.logIn("ann", "pw", "Config", "AdminConsole").status);
            // the servlet's own log-in (the default user) now fails
            TemplateRecords.sql(store, SERVER, "UPDATE \"USER\" SET C102 = 'changed' WHERE C101 = 'Demo'");

            // Only ACTION is posted, and the servlet's failing log-in alone sends the user back.
            WebAppTestSupport.Response response = app.post("ExportTemplateServlet", Collections.singletonMap("ACTION", "exportTemplate"));

            assertEquals(response.toString(), 302, response.status);
            assertEquals("AdminConsole", response.location.replaceAll(".*/", ""));
        } finally {
            // Demo's password goes back to NULL, which the empty password logs in with, so tests
            // that run later still find Demo logged in.
            TemplateRecords.sql(store, SERVER, "UPDATE \"USER\" SET C102 = NULL WHERE C101 = 'Demo'");
            app.clearCookies();
            assertEquals(302, app.logIn("Demo", "", "Config", "AdminConsole").status);
        }
    }

    @Test
    public void aZipWithoutTheTemplateFileIsRefusedWithAMessage() throws Exception {
        File zip = new File(Files.createTempDirectory("import").toFile(), "no-template.zip");
        // The zip holds only the info file, without KS_SRV_SurveyTemplate.xml.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("KS_ExportInfo.txt"));
            out.write("TEMPLATE NAME: Intake Form\n".getBytes(StandardCharsets.UTF_8));
        }

        String body = upload(zip).body;

        assertTrue(body, body.contains("ERROR: Cannot find a valid template.  Looking for: ")
                && body.contains("KS_SRV_SurveyTemplate.xml"));
    }
}
