package com.kd.ksr.servlets;

import static com.kd.testing.IntakeTemplate.COLOUR;
import static com.kd.testing.IntakeTemplate.COMMENT;
import static com.kd.testing.IntakeTemplate.COMMENT_AGAIN;
import static com.kd.testing.IntakeTemplate.PAGE1;
import static com.kd.testing.IntakeTemplate.PAGE2;
import static com.kd.testing.IntakeTemplate.PAGE3;
import static com.kd.testing.IntakeTemplate.TEMPLATE;
import static com.kd.testing.IntakeTemplate.ZIP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.testing.IntakeTemplate;
import com.kd.testing.WebAppTestSupport;
import com.kd.testing.WebAppTestSupport.Response;
import com.remedy.arsys.api.ArServer;

/**
 * The cache manager (CacheManager and caching/*.jsp) and the performance profiling
 * (PerformanceManager, ProfilingRecordingFilter and performance/*.jsp) in the running application,
 * after the Intake template's pages have been submitted through SubmitPage, by an AR
 * administrator logged in through the consoles' gate.
 */
public class CacheAndPerformanceManagerTest {

    private static WebAppTestSupport app;

    @BeforeClass
    public static void startApplication() throws Exception {
        app = WebAppTestSupport.start();
        IntakeTemplate.insert(app::sql, IntakeTemplate.SURVEY);
        // Logging in as the AR administrator through the consoles' gate must redirect to
        // CacheManager, which shows the gate let the user through.
        assertEquals(app.url("CacheManager"), app.logIn("Demo", "", "Default", "CacheManager").location);
    }

    @AfterClass
    public static void stopApplication() throws Exception {
        if (app != null) {
            app.stop();
        }
    }

    /** Page 1 of a new submission, posted in the console's session; the submission's id. */
    private static String submitPage1() throws Exception {
        // A sessionID that is not an existing submission, together with surveyRequestID "null",
        // starts a new submission.
        Response r = app.post("SubmitPage", page1("a new session", "null", "hello"));
        assertEquals(r.toString(), 302, r.status);
        return r.location.replaceFirst(".*DisplayPage\\?csrv=", "");
    }

    /** Page 1 as its form posts it, for a new submission or again for the given one. */
    private static Map<String, String> page1(String sessionId, String requestId, String comment) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("templateID", TEMPLATE);
        form.put("pageID", PAGE1);
        form.put("sessionID", sessionId);
        form.put("surveyRequestID", requestId);
        // A new submission names the template as srv. A repeat of page 1 names the submission as
        // csrv, which is also its session id.
        form.put(requestId.equals("null") ? "srv" : "csrv", requestId.equals("null") ? TEMPLATE : sessionId);
        form.put("SRVQSTN_" + COLOUR, "Red");
        form.put("SRVQSTN_" + ZIP, "12345");
        form.put("SRVQSTN_" + COMMENT, comment);
        return form;
    }

    private static String requestId(String csrv) throws Exception {
        return records("KS_SRV_CustomerSurvey_base", "'179' = \"" + csrv + "\"").get(0).getEntryFieldValue("1");
    }

    private static void submitPage2(String csrv) throws Exception {
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("templateID", TEMPLATE);
        form.put("pageID", PAGE2);
        form.put("sessionID", csrv);
        form.put("surveyRequestID", requestId(csrv));
        form.put("csrv", csrv);
        form.put("SRVQSTN_" + COMMENT_AGAIN, "again");
        assertEquals(302, app.post("SubmitPage", form).status);
    }

    private static List<SimpleEntry> records(String form, String qualification) throws Exception {
        return new ArsHelper(RemedyHandler.getDefaultHelperContext(), form).doGetSimpleEntryList(qualification);
    }

    /** Waits until the answer thread has written the given number of the submission's answers. */
    private static void answers(String csrv, int count) throws Exception {
        // Answers are written on a separate thread, so this polls up to 100 times at 50 ms, about
        // 5 seconds in all.
        for (int i = 0; i < 100; i++) {
            List<SimpleEntry> answers = records("KS_SRV_SurveyAnswer", "'700001850' = \"" + csrv + "\"");
            // Both null and a different count mean the thread has not finished yet.
            if (answers != null && answers.size() == count) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the answer thread did not write " + count + " answers");
    }

    /** GET of a page that must answer 200; its body. */
    private static String page(String path) throws Exception {
        Response r = app.get(path);
        assertEquals(r.toString(), 200, r.status);
        return r.body;
    }

    /** POST of a cache manager form, which must come back to the cache's listing. */
    private static void postCacheManager(String... parameters) throws Exception {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (int i = 0; i < parameters.length; i += 2) {
            form.put(parameters[i], parameters[i + 1]);
        }
        Response r = app.post("CacheManager", form);
        // The redirect carries the cache name, so a post that handled the wrong cache fails here.
        assertEquals(r.toString(), app.url("CacheManager?cache=" + form.get("cache")), r.location);
    }

    /** The answer cache's listing once the answer threads have dropped what they wrote. */
    private static String emptiedAnswerCache() throws Exception {
        String answers = page("CacheManager?cache=answer");
        // Answer threads drop their cache entries only after writing, so this polls until the
        // listing shows none.
        for (int i = 0; i < 100 && !answers.contains("<p>0 item(s).</p>"); i++) {
            Thread.sleep(50);
            answers = page("CacheManager?cache=answer");
        }
        return answers;
    }

    @Test
    public void cacheManagerListsRemovesAndFlushesTheCachesThatSubmitPageFills() throws Exception {
        String csrv = submitPage1();
        // Page 1 holds three answers: colour, zip and comment.
        answers(csrv, 3);
        // The answer cache holds a page's answers until its answer thread has written them: a
        // lock on the page's answer records keeps the thread of page 1, posted again with another
        // answer, from updating them while the list is read.
        try (Connection lock = DriverManager.getConnection(ArServer.jdbcUrl(app.getStandinDir(), WebAppTestSupport.SERVER_NAME), "sa", "")) {
            lock.setAutoCommit(false);
            // With autocommit off, FOR UPDATE holds the row locks until the rollback below, which
            // stalls the resubmitted page's answer thread.
            lock.createStatement().executeQuery("SELECT C1 FROM KS_SRV_SurveyAnswer FOR UPDATE").close();
            assertEquals(302, app.post("SubmitPage", page1(csrv, requestId(csrv), "changed")).status);
            String answers = page("CacheManager?cache=answer");
            assertTrue(answers, answers.contains("<tr><td>" + csrv + "</td><td>Intake</td><td>" + TEMPLATE + "</td><td>About you</td><td>" + PAGE1 + "</td>"));
            postCacheManager("action", "removeCacheItem", "cache", "answer", "templateId", TEMPLATE, "submissionId", csrv, "pageId", PAGE1);
            assertTrue(page("CacheManager?cache=answer").contains("<p>0 item(s).</p>"));
            // The rollback releases the held thread so it can write "changed".
            lock.rollback();
        }
        // Removing the cache entry must not stop the held thread from writing its update.
        for (int i = 0; i < 100 && records("KS_SRV_SurveyAnswer", "'700002832' = \"changed\"") == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull("the held answer thread updated the answer", records("KS_SRV_SurveyAnswer", "'700002832' = \"changed\""));
        submitPage2(csrv);
        // Page 2 adds the fourth answer.
        answers(csrv, 4);
        assertTrue(emptiedAnswerCache().contains("<p>0 item(s).</p>"));

        String templates = page("CacheManager?cache=template");
        assertTrue(templates, templates.contains("<tr><td>Intake</td><td>" + TEMPLATE + "</td>"));
        String pages = page("CacheManager?cache=page");
        assertTrue(pages, pages.contains("<tr><td>Intake</td><td>" + TEMPLATE + "</td><td>About you</td><td>" + PAGE1 + "</td>"));
        assertTrue(pages.contains("<tr><td>Intake</td><td>" + TEMPLATE + "</td><td>More</td><td>" + PAGE2 + "</td>"));
        assertTrue(page("CacheManager").contains("<td id=\"templateCount\">1</td>"));

        // All three pages are removed, including PAGE3, so that the page listing becomes empty.
        for (String pageId : new String[] {PAGE1, PAGE2, PAGE3}) {
            postCacheManager("action", "removeCacheItem", "cache", "page", "templateId", TEMPLATE, "pageId", pageId);
        }
        postCacheManager("action", "flushCache", "cache", "template");
        assertTrue(page("CacheManager?cache=page").contains("<p>0 item(s).</p>"));
        assertTrue(page("CacheManager?cache=template").contains("<p>0 item(s).</p>"));

        // A new submission must fill the flushed template and page caches again from the store.
        answers(submitPage1(), 3);
        assertTrue(page("CacheManager?cache=template").contains("<tr><td>Intake</td><td>" + TEMPLATE + "</td>"));
        assertTrue(page("CacheManager?cache=page").contains("<td>About you</td><td>" + PAGE1 + "</td>"));
        // This leaves the answer cache empty for the other test, since the application is shared.
        emptiedAnswerCache();
    }

    @Test
    public void aSubmitIsProfiledInTheRecordingAndTheTemplatesReportUntilProfilingIsOff() throws Exception {
        // An unknown action is reported as a warning on the next render of the manager.
        app.get("PerformanceManager?action=bogus");
        assertTrue(page("PerformanceManager").contains("<p id=\"warning\"><b>Unknown action 'bogus'.</b></p>"));
        assertEquals(app.url("PerformanceManager"), app.get("PerformanceManager?action=enable").location);
        assertEquals(app.url("PerformanceManager"), app.get("PerformanceManager?action=startRecording").location);
        String manager = page("PerformanceManager");
        assertTrue(manager, manager.contains("<b id=\"globalState\">enabled</b>"));
        // The session's recording id is taken from the manager page so it can be used in the
        // requests below.
        String rid = manager.replaceFirst("(?s).*<b id=\"sessionRecording\">([^<]*)</b>.*", "$1");

        String csrv = submitPage1();
        answers(csrv, 3);
        String recording = page("PerformanceManager?rid=" + rid);
        // The answer thread's calls are recorded only once it finishes, so this polls for them.
        for (int i = 0; i < 100 && !recording.contains("<td>Answer Submission</td>"); i++) {
            Thread.sleep(50);
            recording = page("PerformanceManager?rid=" + rid);
        }
        assertTrue(recording, recording.contains("<tr><td>Submit Page</td>\n  <td>Template Name=Intake<br/>Template Id=" + TEMPLATE
                + "<br/>Page Id=" + PAGE1 + "<br/></td>\n  <td>1</td>"));
        assertTrue("the answer thread's calls", recording.contains("<td>AnswerCreator#submitAnswers - Answer Record</td>"));
        assertTrue(recording.contains("?srv=" + TEMPLATE + "&amp;rid=" + rid + "\">" + TEMPLATE + "</a>"));

        String report = page("PerformanceManager?srv=" + TEMPLATE + "&rid=" + rid);
        // The template report leaves out the Template Id that the recording shows for the same
        // call.
        String submitPage = "<tr><td>Submit Page</td>\n  <td>Template Name=Intake<br/>Page Id=" + PAGE1 + "<br/></td>\n  <td>1</td>";
        assertTrue(report, report.contains("<b id=\"templateName\">Intake</b>"));
        assertTrue(report, report.contains(submitPage));
        assertTrue(report.contains("<td>CustomerSurvey#submitAnswers</td>"));
        // The report holds only the calls made for this template.
        assertFalse("only the template's calls", report.contains("<td>CustomerSurvey#initializeSurvey</td>"));
        String global = page("PerformanceManager?srv=" + TEMPLATE);
        assertTrue(global, global.contains(submitPage));

        // After profiling is disabled and the recording ended, a new submit must leave both
        // reports exactly as they were.
        assertEquals(app.url("PerformanceManager"), app.get("PerformanceManager?action=disable").location);
        assertEquals(app.url("PerformanceManager"), app.get("PerformanceManager?action=endRecording&id=" + rid).location);
        assertTrue(page("PerformanceManager").contains("<b id=\"globalState\">disabled</b>"));
        String again = submitPage1();
        answers(again, 3);
        emptiedAnswerCache();
        assertEquals(report, page("PerformanceManager?srv=" + TEMPLATE + "&rid=" + rid));
        assertEquals(global, page("PerformanceManager?srv=" + TEMPLATE));
    }
}
