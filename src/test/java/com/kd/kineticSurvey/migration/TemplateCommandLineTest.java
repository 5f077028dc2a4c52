package com.kd.kineticSurvey.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.kd.arsHelpers.HelperContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.remedy.arsys.api.ArServer;

/**
 * The command-line mains, each answering its prompts from standard input in a JVM where no web
 * application has loaded settings: TemplateImport.main into a second server store, and
 * TemplateMigration.main from a source server to the destination its code names. The template is
 * put into the source server's store with SQL.
 */
public class TemplateCommandLineTest {
    private static final String SOURCE = "source";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File store;
    private InputStream stdin;

    @Before
    public void putTheTemplateOnTheSourceServer() throws Exception {
        store = folder.newFolder("arserver");
        System.setProperty(ArServer.FOLDER_PROPERTY, store.getAbsolutePath());
        new HelperContext("Demo", "", SOURCE, 0, 0).login();
        TemplateRecords.put(store, SOURCE);
        // stdin is saved here because type() replaces System.in, and restore() puts it back.
        stdin = System.in;
    }

    @After
    public void restore() {
        System.setIn(stdin);
        // The store is closed while the folder property still names it.
        ArServer.close(store);
        System.clearProperty(ArServer.FOLDER_PROPERTY);
    }

    private static void type(String lines) {
        // The mains read their prompt answers line by line from System.in.
        System.setIn(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)));
    }

    /** The template's records on a server, as the migration forms hold them. */
    private String template(String server) throws Exception {
        // Each list holds one form. Forms with several rows are ordered by C179 so that two
        // servers compare equal. Attachment contents appear as lowercase hex.
        return Arrays.asList(
                TemplateRecords.column(store, server, "SELECT C700001000 || '/' || C700000829 FROM KS_SRV_SurveyTemplate"),
                TemplateRecords.column(store, server, "SELECT C600000500 FROM KS_SRV_Category"),
                TemplateRecords.column(store, server, "SELECT C1002 FROM KS_SRV_ContentsElementHTML ORDER BY C179"),
                TemplateRecords.column(store, server, "SELECT C700001833 FROM KS_SRV_SurveyQuestion ORDER BY C179"),
                TemplateRecords.column(store, server, "SELECT C700002303 || '>' || C700002304 FROM KS_SRV_PageBranchingOptions"),
                TemplateRecords.column(store, server, "SELECT C700000810 FROM KS_SRV_DataSet ORDER BY C179"),
                TemplateRecords.column(store, server, "SELECT C700000001 || ':' || LOWER(RAWTOHEX(C700000001_DATA)) FROM KS_ACC_Attachment"))
                .toString();
    }

    @Test
    public void importMainRecreatesAnExportedTemplateOnTheServerTypedIn() throws Exception {
        TemplateExport export = new TemplateExport(new HelperContext("Demo", "", SOURCE, 0, 0), TemplateRecords.TEMPLATE_ID);
        export.setExportDirectory(folder.newFolder("exports").getPath() + File.separator);
        File zip = export.run();
        // The prompt answers, in order, are server "second", user Demo, an empty password and the
        // zip's path.
        type("second\nDemo\n\n" + zip.getAbsolutePath() + "\n");

        TemplateImport.main(new String[0]);

        assertEquals(template(SOURCE), template("second"));
        // The import marks the template COMPLETE_IMPORT in C600000042.
        assertEquals(Collections.singletonList("COMPLETE_IMPORT"),
                TemplateRecords.column(store, "second", "SELECT C600000042 FROM KS_SRV_SurveyTemplate"));
    }

    @Test
    public void anImportDeletesOnlyWhatItUnzipped() throws Exception {
        TemplateExport export = new TemplateExport(new HelperContext("Demo", "", SOURCE, 0, 0), TemplateRecords.TEMPLATE_ID);
        export.setExportDirectory(folder.newFolder("exports").getPath() + File.separator);
        File zip = export.run();
        // The tmp folder sits beside the exports folder and holds a file of the test's own, which
        // the import must not remove.
        File mine = new File(folder.newFolder("tmp"), "mine.txt");
        Files.write(mine.toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        type("second\nDemo\n\n" + zip.getAbsolutePath() + "\n");

        TemplateImport.main(new String[0]);

        assertEquals(template(SOURCE), template("second"));
        assertTrue("the tmp folder beside the zip's folder keeps its own file", mine.exists());
        // Exactly mine.txt remains, so nothing that was unzipped is left behind.
        assertEquals("and nothing unzipped is left there", Arrays.asList("mine.txt"), Arrays.asList(mine.getParentFile().list()));

        // the template now exists: a difference report, and nothing unzipped left either
        type("second\nDemo\n\n" + zip.getAbsolutePath() + "\n");
        TemplateImport.main(new String[0]);
        assertEquals(Arrays.asList("mine.txt"), Arrays.asList(mine.getParentFile().list()));

        // a lean import of an unzipped export leaves that export and the folder it is in
        export.setExportDirectory(folder.newFolder("lean").getPath() + File.separator);
        // runLean answers the path of the unzipped export folder.
        File unzipped = new File(export.runLean());
        HelperContext third = new HelperContext("Demo", "", "third", 0, 0);
        third.login();
        RemedyHandler.setDefaultHelperContext(third);
        new TemplateImport(third, unzipped.getPath()).runLean();

        assertEquals(template(SOURCE), template("third"));
        assertTrue("the unzipped export is still there", new File(unzipped, "KS_SRV_SurveyTemplate.xml").exists());
    }

    @Test
    public void aCategoryAndDataSetNamedWithDoubleQuotesAreExportedAndMigrated() throws Exception {
        // Inside these SQL string literals, \" is a plain double quote, giving the category H"R
        // and the data set Dept "A".
        TemplateRecords.sql(store, SOURCE, "UPDATE KS_SRV_SurveyTemplate SET C600000500 = 'H\"R', C700000829 = 'Dept \"A\"'");
        TemplateRecords.sql(store, SOURCE, "UPDATE KS_SRV_Category SET C600000500 = 'H\"R'");
        TemplateRecords.sql(store, SOURCE, "UPDATE KS_SRV_DataSet SET C700000829 = 'Dept \"A\"'");
        TemplateExport export = new TemplateExport(new HelperContext("Demo", "", SOURCE, 0, 0), TemplateRecords.TEMPLATE_ID);
        export.setExportDirectory(folder.newFolder("exports").getPath() + File.separator);

        export.run();

        // Both data set rows are exported even though their name contains double quotes.
        assertTrue(export.getResultMessage(), export.getResultMessage().contains("-KS_SRV_DataSet: 2\n"));

        // Each server gets a user of its own. dest-server.example is the destination named in
        // TemplateMigration's code, and a log-in comes before any SQL on its store.
        TemplateRecords.sql(store, SOURCE, "INSERT INTO \"USER\" (C101) VALUES ('source_user')");
        new HelperContext("Demo", "", "dest-server.example", 0, 0).login();
        TemplateRecords.sql(store, "dest-server.example", "INSERT INTO \"USER\" (C101) VALUES ('dest_user')");
        // The prompt answers are an empty first line, the template id and the source server.
        type("\n" + TemplateRecords.TEMPLATE_ID + "\n" + SOURCE + "\n");

        TemplateMigration.main(new String[0]);

        assertEquals(Arrays.asList("Sales", "Support"),
                TemplateRecords.column(store, "dest-server.example", "SELECT C700000810 FROM KS_SRV_DataSet ORDER BY C179"));
    }

    @Test
    public void migrationMainCopiesTheTemplateToTheDestinationServer() throws Exception {
        TemplateRecords.sql(store, SOURCE, "INSERT INTO \"USER\" (C101) VALUES ('source_user')");
        new HelperContext("Demo", "", "dest-server.example", 0, 0).login();
        TemplateRecords.sql(store, "dest-server.example", "INSERT INTO \"USER\" (C101) VALUES ('dest_user')");
        type("\n" + TemplateRecords.TEMPLATE_ID + "\n" + SOURCE + "\n");

        TemplateMigration.main(new String[0]);

        // This is the whole template as template() renders it. The attachment is compared byte for
        // byte as hex.
        assertEquals("[[Intake Form/Departments], [HR], [Page 1, Page 2], [Your department?, Anything <else> & more?], [PAGE0001>PAGE0002],"
                + " [Sales, Support], [logo.gif:" + TemplateRecords.hex(TemplateRecords.HEADER_IMAGE) + "]]", template("dest-server.example"));
    }
}
