package com.kd.kineticSurvey.migration.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.migration.FormComparison;
import com.kd.kineticSurvey.migration.MigrationConstants;

/** The difference report shown before an import overwrites a template that exists. */
public class TemplateImportReportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Fields are name/value pairs, and an odd count fails on the last name. Field 179 carries the
     * instance ID that FormComparison matches on.
     */
    private static SimpleEntry record(String form, String requestId, String instanceId, String... fields) {
        SimpleEntry entry = new SimpleEntry(form, requestId);
        entry.setEntryFieldValue("179", instanceId);
        for (int i = 0; i < fields.length; i += 2) {
            entry.setEntryFieldValue(fields[i], fields[i + 1]);
        }
        return entry;
    }

    /**
     * Records are paired by field 179. The comparison is built before the diff is set up from it.
     */
    private static <D extends Diff> D diff(D diff, String form, SimpleEntry[] imported, SimpleEntry... onServer) throws Exception {
        FormComparison fc = new FormComparison(Arrays.asList(imported), Arrays.asList(onServer), "179");
        fc.buildUpdatedRecords();
        diff.setup(form, fc);
        return diff;
    }

    @Test
    public void reportShowsTheExportAndPerFormTheNewRemovedAndOverwrittenItems() throws Exception {
        // The template name holds < and >, and the report has to show them escaped.
        Files.write(new File(folder.getRoot(), MigrationConstants.EXPORT_INFO).toPath(), ("KINETIC SURVEY EXPORT\n"
                + "EXPORTED ON: 2026-12-12T10:30:00+0000\nARSERVER EXPORTED FROM: source\nTEMPLATE NAME: Intake <Form>\n")
                .getBytes(StandardCharsets.UTF_8));
        String q = "KS_SRV_SurveyQuestion";
        // Q1 is only imported, so it is new. Q3 is only on the server, so it is removed. Q2 is on
        // both sides, which counts as one item overwritten.
        Diff questions = diff(new DiffQuestion(), q, new SimpleEntry[] {record(q, null, "Q1", "700001833", "New <one>"),
                record(q, null, "Q2", "700001833", "Kept")}, record(q, "2", "Q2"), record(q, "3", "Q3", "700001833", "Old"));
        String e = "KS_SRV_ContentsElementHTML";
        // Nothing is on the server, so nothing is removed and 0 are overwritten. Only the Page
        // element is listed as new ("Page: Start"); the Button is not.
        Diff elements = diff(new DiffContentElement(), e, new SimpleEntry[] {record(e, null, "P1", "700001202", "Page", "1002", "Start"),
                record(e, null, "B1", "700001202", "Button", "1002", "Next")});
        // A DiffNull stands for a form that gets no row in the table.
        Diff template = diff(new DiffNull(), "KS_SRV_SurveyTemplate", new SimpleEntry[] {record("KS_SRV_SurveyTemplate", null, "T1")});

        StringBuilder report = new StringBuilder();
        new TemplateImportReport().runReport(report, folder.getRoot(), Arrays.asList(questions, elements, template));

        String html = report.toString();
        assertTrue(html, html.contains("<ul><li> Template Name:  Intake &lt;Form&gt;</li><li> Created From:  source</li>"
                + "<li> Created On:  2026-12-12T10:30:00+0000</li></ul>"));
        assertTrue(html, html.contains("<tbody><tr valign='top'><td>Questions</td><td><ul><li>New &lt;one&gt;</li></ul></td>"
                + "<td><ul><li>Old</li></ul></td><td><ul><li>1 item will be overwritten</li></ul></td></tr>"
                + "<tr valign='top'><td>Elements</td><td><ul><li>Page: Start</li></ul></td><td><ul></ul></td>"
                + "<td><ul><li>0 items will be overwritten</li></ul></td></tr></tbody>"));
        assertFalse("a form without a diff of its own has no row", html.contains("<td>KS_SRV_SurveyTemplate</td>"));
        assertTrue("the servlet asks for confirmation by this text", html.endsWith(MigrationConstants.TEMPLATE_CONFIRM_OVERWRITE_REQ));
        // With limit -1 the split keeps trailing empty parts, so parts minus one counts the
        // occurrences. The warning must appear exactly once.
        assertEquals(1, html.split("This template exists on the destination Remedy server!", -1).length - 1);
    }
}
