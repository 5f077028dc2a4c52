package com.kd.kineticSurvey.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.beans.SurveyTemplate;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.testing.WebAppTestSupport;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The advanced page editor (J18): AdvanceEditor opens a template page in Editor/AdvanceEditor.jsp,
 * SaveEditorValues saves the page's layers as KS_SRV_Editor_Layers entries.
 */
public class PageEditorTest {

    /** KS_SRV_ContentsElementHTML Status index of "Editing" (forms.def: Active;Inactive;Editing;Delete). */
    private static final int EDITING = 2;

    private static WebAppTestSupport app;

    @BeforeClass
    public static void startApplication() throws Exception {
        app = WebAppTestSupport.start();
        // Served at its own path so a test can reach the editor without the real servlet's licence
        // check.
        app.addServlet(EditorBehindLicenceCheck.class, "/EditorBehindLicenceCheck");
    }

    @AfterClass
    public static void stopApplication() throws Exception {
        if (app != null) {
            app.stop();
        }
    }

    /**
     * AdvanceEditor after its licence check (AdvanceEditor.java:83-129): the same calls, the same
     * session attribute, the same view. No licence key can be made, so the servlet itself stops at
     * validateLicenses.
     */
    public static class EditorBehindLicenceCheck extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            try {
                String instanceID = request.getParameter("srv");
                RemedyHandler remedyHandler = new RemedyHandler();
                remedyHandler.initialize(request.getParameterMap());
                SurveyTemplate template = new SurveyTemplate(remedyHandler, instanceID, request.getParameter("pageID"));
                // AdvanceEditor calls LicenseValidation.validateLicenses here.
                if (!template.isValidSession(request.getParameter("editSessionID"))) {
                    response.getWriter().println("<p><b>You have attempted to edit a Page through an invalid access point.</b></p>");
                    return;
                }
                List resourceList = remedyHandler.loadResources(instanceID);
                String deployResources = request.getParameter("deploy");
                // Deploys only for "yes" in any case, and only when the template has resources.
                if (deployResources != null && deployResources.toUpperCase().equals("YES") && resourceList != null) {
                    remedyHandler.deploySurvey(instanceID, null, resourceList, false);
                }
                if (resourceList != null) {
                    // The instance ID is URL-encoded as a path segment; for T1 the page links
                    // "surveys/T1/editor.css".
                    String surveyDirectory = RemedyHandler.SURVEY_DIRECTORY + URLEncoder.encode(instanceID, "UTF-8") + "/";
                    for (Iterator iterator = resourceList.iterator(); iterator.hasNext();) {
                        SimpleEntry attachmentEntry = (SimpleEntry) iterator.next();
                        // Only Stylesheet attachments count. With several, the last one in the
                        // list wins.
                        if (attachmentEntry.getEntryFieldValue(RemedyHandler.ATTACHMENTTYPE_FIELDID).equals(RemedyHandler.STYLESHEET_DESCRIPTOR)) {
                            template.setStylesheetFileName(surveyDirectory + attachmentEntry.getEntryFieldValue(RemedyHandler.ATTACHMENT_FILENAME_FIELDID));
                        }
                    }
                }
                // Set before the forward, under the name the view reads.
                Session.validateSession(request).setAttribute("surveyTemplate", template);
                getServletContext().getRequestDispatcher("/Editor/AdvanceEditor.jsp").forward(request, response);
            } catch (Exception e) {
                // Any failure becomes a failed request rather than a partial page.
                throw new ServletException(e);
            }
        }
    }

    private static void putPage(String template, String page, String editSession) throws Exception {
        // Template row that the page below belongs to.
        app.sql("INSERT INTO KS_SRV_SurveyTemplate (C179, C7, C700001000, C700036000) VALUES (?, 1, 'Editor', 'Kinetic Survey')", template);
        // The page in Editing status, with its edit session, the stylesheet text the editor must
        // show, and two question layers whose styles and z-indexes the tests check.
        app.sql("INSERT INTO KS_SRV_ContentsElementHTML (C179, C7, C700000800, C700001202, C700002320, C700001053, C700001690)"
                + " VALUES (?, ?, ?, 0, ?, '#QLAYER_Q1 { color: navy; }', ?)", page, EDITING, template, editSession,
                "<div id=\"QLAYER_Q1\" style=\"POSITION: absolute; TOP: 10px; Z-INDEX: 2;\">Your name</div>"
                + "<div id=\"QLAYER_Q2\" style=\"POSITION: absolute; TOP: 60px; Z-INDEX: 3;\">Your team</div>");
    }

    @Test
    public void theEditorShowsThePageQuestionsBehindTheLicenceCheck() throws Exception {
        putPage("T1", "P1", "ES1");
        app.sql("INSERT INTO KS_ACC_Attachment (C600000300, C600000310, C700000085, C700004211, C700000001, C700000001_DATA)"
                + " VALUES ('KS_SRV_SurveyTemplate', 'T1', 'Stylesheet', 'editor.css', 'editor.css', ?)",
                "body { margin: 0; }".getBytes(StandardCharsets.UTF_8));
        String query = "?srv=T1&pageID=P1&editSessionID=ES1&deploy=YES";

        // The real servlet only redirects to the licence error, so the view is checked through the
        // copy.
        WebAppTestSupport.Response editor = app.get("AdvanceEditor" + query);
        assertEquals(302, editor.status);
        assertTrue(editor.location, editor.location.endsWith("/kinetic/resources/surveyLicenseError.html"));

        WebAppTestSupport.Response view = app.get("EditorBehindLicenceCheck" + query);
        assertEquals(view.body, 200, view.status);
        assertTrue(view.body, view.body.contains(">Your name</div>") && view.body.contains(">Your team</div>"));
        assertTrue(view.body, view.body.contains("href=\"surveys/T1/editor.css\"") && view.body.contains("#QLAYER_Q1 { color: navy; }"));
        assertTrue("the stylesheet is deployed", new File(app.getWebAppDir(), "surveys/T1/editor.css").isFile());
        assertTrue(view.body, view.body.contains("action=\"SaveEditorValues\""));
        // The form posts the page ID with a "PAGE_" prefix, which the save tests send the same
        // way.
        assertTrue(view.body, view.body.contains("name=\"SurveyID\" value=\"T1\"") && view.body.contains("name=\"PageID\" value=\"PAGE_P1\""));
        assertTrue(view.body, view.body.contains("name=\"POST_Contents\""));
        // Each layer's inline style becomes a POST_ field named after the layer's id.
        assertTrue(view.body, view.body.contains("name=\"POST_QLAYER_Q1\" value=\"POSITION: absolute; TOP: 10px; Z-INDEX: 2;\""));
        assertTrue(view.body, view.body.contains("name=\"POST_QLAYER_Q2\""));
    }

    @Test
    public void aWrongEditSessionOpensNoEditor() throws Exception {
        putPage("T3", "P3", "ES3");
        WebAppTestSupport.Response view = app.get("EditorBehindLicenceCheck?srv=T3&pageID=P3&editSessionID=OTHER");
        assertTrue(view.body, view.body.contains("invalid access point") && !view.body.contains("Your name"));
    }

    @Test
    public void theSaveWritesTheContentsAndQuestionLayers() throws Exception {
        putPage("T2", "P2", "ES2");
        Map<String, String> post = new LinkedHashMap<String, String>();
        post.put("SurveyID", "T2");
        // Sent with the prefix; the saved entries hold the bare id "P2".
        post.put("PageID", "PAGE_P2");
        post.put("POST_Contents", "HEIGHT: 400px;");
        post.put("POST_QLAYER_Q1", "POSITION: absolute; TOP: 20px; Z-INDEX: 4;");
        post.put("POST_QLAYER_Q2", "POSITION: absolute; TOP: 80px; Z-INDEX: 5;");

        WebAppTestSupport.Response saved = app.post("SaveEditorValues", post);
        assertEquals(saved.body, 200, saved.status);
        assertTrue(saved.body, saved.body.contains("Your Editor values have been saved.") && saved.body.contains("opener.saveMode=false"));

        List entries = new ArsHelper(RemedyHandler.getDefaultHelperContext(), "KS_SRV_Editor_Layers")
                .doGetSimpleEntryList("'700000850'=\"T2\"");
        Map<String, SimpleEntry> byLayer = new HashMap<String, SimpleEntry>();
        for (Object o : entries) {
            SimpleEntry entry = (SimpleEntry) o;
            assertEquals("P2", entry.getEntryFieldValue("700002303"));
            // The key is layer type plus name, trimmed, so the contents layer, which has no name,
            // keys as "CONTENT".
            byLayer.put((entry.getEntryFieldValue("70000104") + " " + entry.getEntryFieldValue("700000230")).trim(), entry);
        }
        // One entry per question layer plus one for the contents: 2 + 1 = 3.
        assertEquals(byLayer.keySet().toString(), 3, entries.size());
        assertEquals("POSITION: absolute; TOP: 20px; Z-INDEX: 4;", byLayer.get("QUESTION Q1").getEntryFieldValue("70000100"));
        // The z-index is read out of the style: "Z-INDEX: 4;" saves "4".
        assertEquals("4", byLayer.get("QUESTION Q1").getEntryFieldValue("700001201"));
        assertEquals("POSITION: absolute; TOP: 80px; Z-INDEX: 5;", byLayer.get("QUESTION Q2").getEntryFieldValue("70000100"));
        assertEquals("HEIGHT: 400px;", byLayer.get("CONTENT").getEntryFieldValue("70000100"));
    }

    /** A browser may leave out the semicolon after the last declaration of a layer's style. */
    @Test
    public void theSaveTakesAZIndexAtTheEndOfTheStyle() throws Exception {
        putPage("T4", "P4", "ES4");
        Map<String, String> post = new LinkedHashMap<String, String>();
        post.put("SurveyID", "T4");
        post.put("PageID", "PAGE_P4");
        // Neither style ends in a semicolon.
        post.put("POST_Contents", "HEIGHT: 400px");
        post.put("POST_QLAYER_Q1", "POSITION: absolute; TOP: 20px; Z-INDEX: 6");

        WebAppTestSupport.Response saved = app.post("SaveEditorValues", post);
        assertTrue(saved.body, saved.body.contains("Your Editor values have been saved."));

        List entries = new ArsHelper(RemedyHandler.getDefaultHelperContext(), "KS_SRV_Editor_Layers")
                .doGetSimpleEntryList("'700000850'=\"T4\" AND '70000104'=\"QUESTION\"");
        // "Z-INDEX: 6" at the very end still gives "6".
        assertEquals("6", ((SimpleEntry) entries.get(0)).getEntryFieldValue("700001201"));
    }
}
