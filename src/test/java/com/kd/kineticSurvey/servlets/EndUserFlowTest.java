package com.kd.kineticSurvey.servlets;

import static com.kd.testing.IntakeTemplate.COLOUR;
import static com.kd.testing.IntakeTemplate.COMMENT;
import static com.kd.testing.IntakeTemplate.COMMENT_AGAIN;
import static com.kd.testing.IntakeTemplate.PAGE1;
import static com.kd.testing.IntakeTemplate.PAGE2;
import static com.kd.testing.IntakeTemplate.TEMPLATE;
import static com.kd.testing.IntakeTemplate.ZIP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.text.DateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.testing.IntakeTemplate;
import com.kd.testing.WebAppTestSupport;
import com.kd.testing.WebAppTestSupport.Response;

/**
 * The end-user flow in the running application with the template (IntakeTemplate):
 * SubmitPage over HTTP; DisplayPage, ReviewRequest and ReviewRequestPage up to their licence
 * redirect, and right behind their licence check (BehindLicenceCheck) into their real views.
 */
public class EndUserFlowTest {

    private static WebAppTestSupport app;

    @BeforeClass
    public static void startApplication() throws Exception {
        app = WebAppTestSupport.start();
        app.addServlet(BehindLicenceCheck.class, "/behind/*");
        IntakeTemplate.insert(app::sql, IntakeTemplate.SURVEY);
        IntakeTemplate.insertTemplateOnly(app::sql, "KSDEMO-T2", IntakeTemplate.REQUEST);
    }

    @AfterClass
    public static void stopApplication() throws Exception {
        if (app != null) {
            app.stop();
        }
    }

    /** Page 1 as its form posts it, with the given answers; the new submission's id. */
    private static String submitPage1(String colour, String zip, String comment) throws Exception {
        Response r = app.post("SubmitPage", page1(colour, zip, comment));
        assertEquals(r.toString(), 302, r.status);
        return r.location.replaceFirst(".*DisplayPage\\?csrv=", "");
    }

    private static Map<String, String> page1(String colour, String zip, String comment) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("templateID", TEMPLATE);
        form.put("pageID", PAGE1);
        form.put("sessionID", "a new session");
        form.put("surveyRequestID", "null");
        form.put("srv", TEMPLATE);
        form.put("SRVQSTN_" + COLOUR, colour);
        form.put("SRVQSTN_" + ZIP, zip);
        form.put("SRVQSTN_" + COMMENT, comment);
        return form;
    }

    private static void submitPage2(String csrv, String answer) throws Exception {
        assertEquals(302, app.post("SubmitPage", page2(csrv, answer)).status);
    }

    private static Map<String, String> page2(String csrv, String answer) throws Exception {
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("templateID", TEMPLATE);
        form.put("pageID", PAGE2);
        form.put("sessionID", csrv);
        form.put("surveyRequestID", submission(csrv).getEntryFieldValue("1"));
        form.put("csrv", csrv);
        form.put("SRVQSTN_" + COMMENT_AGAIN, answer);
        return form;
    }

    private static List<SimpleEntry> records(String form, String qualification) throws Exception {
        return new ArsHelper(RemedyHandler.getDefaultHelperContext(), form).doGetSimpleEntryList(qualification);
    }

    private static SimpleEntry submission(String csrv) throws Exception {
        return records("KS_SRV_CustomerSurvey_base", "'179' = \"" + csrv + "\"").get(0);
    }

    /** The submission's answers, once the answer thread has written the given number of them. */
    private static List<SimpleEntry> answers(String csrv, int count) throws Exception {
        for (int i = 0; i < 100; i++) {
            List<SimpleEntry> answers = records("KS_SRV_SurveyAnswer", "'700001850' = \"" + csrv + "\"");
            if (answers != null && answers.size() == count) {
                return answers;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the answer thread did not write " + count + " answers");
    }

    private static String status(String csrv, String expected) throws Exception {
        for (int i = 0; i < 100 && !expected.equals(submission(csrv).getEntryFieldValue("7")); i++) {
            Thread.sleep(50);
        }
        return submission(csrv).getEntryFieldValue("7");
    }

    /** A text question's field as QuestionDefaultHandler fills it with a value. */
    private static String filled(String questionId, String value) {
        return "id='SRVQSTN_" + questionId + "' originalValue='" + value + "' value=\"" + value + "\"";
    }

    @Test
    public void displayShowsPageOneWithItsQuestionsAndDefaults() throws Exception {
        Response r = app.get("behind/DisplayPage?srv=" + TEMPLATE);

        assertEquals(r.toString(), 200, r.status);
        assertTrue(r.body, r.body.contains("<title>About you</title>"));
        assertTrue("the static default is checked: " + r.body,
                   r.body.contains("id='SRVQSTN_" + COLOUR + "' CHECKED originalValue='Green' name='SRVQSTN_" + COLOUR + "' value='Green'>"));
        assertTrue("the <FLD> default is filled: " + r.body,
                   r.body.contains(filled(COMMENT, "About Intake")));
        assertTrue(r.body.contains("<input type=\"hidden\" name=\"pageID\" value=\"" + PAGE1 + "\">"));
        assertTrue(r.body.contains("<input type=\"hidden\" name=\"srv\" value=\"" + TEMPLATE + "\">"));
        assertTrue(r.body.contains("<input type=\"hidden\" name=\"surveyRequestID\" value=\"null\">"));
    }

    @Test
    public void submitCreatesTheSubmissionItsResultAndAnswers() throws Exception {
        Response r = app.post("SubmitPage?ref=portal", page1("Red", "12345", "hello there"));

        assertEquals(r.toString(), 302, r.status);
        assertTrue(r.location, r.location.matches(".*/DisplayPage\\?csrv=[0-9A-F]{32}&ref=portal"));
        String csrv = r.location.replaceFirst(".*csrv=([0-9A-F]+).*", "$1");
        SimpleEntry submission = submission(csrv);
        assertEquals("In Progress", submission.getEntryFieldValue("7"));
        assertEquals(PAGE2, submission.getEntryFieldValue("700002304"));
        SimpleEntry result = records("KS_SRV_SurveyResult", "'700001850' = \"" + csrv + "\"").get(0);
        assertEquals(COMMENT, result.getEntryFieldValue("700003001"));
        assertEquals("hello there", result.getEntryFieldValue("700004001"));
        Map<String, String> given = new LinkedHashMap<String, String>();
        for (SimpleEntry answer : answers(csrv, 3)) {
            given.put(answer.getEntryFieldValue("700001890"), answer.getEntryFieldValue("700002832"));
        }
        assertEquals("Red", given.get(COLOUR));
        assertEquals("12345", given.get(ZIP));
        assertEquals("hello there", given.get(COMMENT));
    }

    @Test
    public void submitLogsInTheUserTheRequestNames() throws Exception {
        app.sql("INSERT INTO \"USER\" (C101, C102) VALUES ('joe', 'secret')");

        Response r = app.post("SubmitPage?usr=joe&pwd=secret", page1("Red", "12345", "as joe"));

        assertEquals(r.toString(), 302, r.status);
        assertEquals("joe", submission(r.location.replaceFirst(".*csrv=", "")).getEntryFieldValue("2"));
    }

    /** An answer may hold the text that separates the answers in SubmitPage's length check. */
    @Test(timeout = 60000)
    public void anAnswerHoldingTheSeparatorTextIsSaved() throws Exception {
        String csrv = submitPage1("Red", "12345", "one<#NEXT#>two");

        SimpleEntry result = records("KS_SRV_SurveyResult", "'700001850' = \"" + csrv + "\"").get(0);
        assertEquals("one<#NEXT#>two", result.getEntryFieldValue("700004001"));
    }

    @Test
    public void invalidAnswersComeBackToThePageWithTheQuestionsMessage() throws Exception {
        Response r = app.post("SubmitPage", page1("", "12345", "hello"));

        assertEquals(r.toString(), 200, r.status);
        assertTrue(r.body, r.body.contains("<li>" + IntakeTemplate.COLOUR_MESSAGE + "</li>"));
        assertTrue("the page's questions: " + r.body, r.body.contains("name='SRVQSTN_" + ZIP + "'"));
        assertTrue("the answers given: " + r.body, r.body.contains("'SRVQSTN_" + ZIP + "': '12345'"));
    }

    /** Page 2 holds no required list: its required text question is checked all the same. */
    @Test
    public void anEmptyRequiredTextQuestionComesBackWithItsMessage() throws Exception {
        String csrv = submitPage1("Green", "54321", "once");

        Response r = app.post("SubmitPage", page2(csrv, ""));

        assertEquals(r.toString(), 200, r.status);
        assertTrue(r.body, r.body.contains("<li>" + IntakeTemplate.COMMENT_AGAIN_MESSAGE + "</li>"));
    }

    @Test
    public void displayShowsPageTwoWithTheAnswersGiven() throws Exception {
        String csrv = submitPage1("Green", "54321", "my comment");

        Response r = app.get("behind/DisplayPage?csrv=" + csrv);

        assertEquals(r.toString(), 200, r.status);
        assertTrue(r.body, r.body.contains("<input type=\"hidden\" name=\"pageID\" value=\"" + PAGE2 + "\">"));
        assertTrue(r.body, r.body.contains("<input type=\"hidden\" name=\"csrv\" value=\"" + csrv + "\">"));
        // the resumed submission keeps its session: uploads and branch conditions of page 2 use it
        assertTrue(r.body, r.body.contains("<input type=\"hidden\" name=\"sessionID\" value=\"" + csrv + "\">"));
        assertTrue("page 2 shows page 1's answer: " + r.body,
                   r.body.contains(filled(COMMENT_AGAIN, "my comment")));
    }

    /** Page 2's dynamic text names its source "Answer", not "ANSWER": it shows page 1's answer all the same. */
    @Test
    public void pageTwoShowsPageOnesAnswerInItsDynamicText() throws Exception {
        String csrv = submitPage1("Green", "54321", "shown again");

        Response r = app.get("behind/DisplayPage?csrv=" + csrv);

        assertEquals(r.toString(), 200, r.status);
        assertTrue(r.body, r.body.contains("<div id='DYNAMIC_TEXT_" + IntakeTemplate.COMMENT_SHOWN + "'>shown again</div>"));
    }

    /** An answer's short form holds the whole characters of its first 255 bytes (here 254 of them: "\u00e9" takes two). */
    @Test
    public void aLongAnswersShortFormHoldsTheCharactersOfItsFirst255Bytes() throws Exception {
        String first254 = new String(new char[254]).replace('\0', 'a');
        String csrv = submitPage1("Green", "54321", first254 + "\u00e9 and more");

        for (SimpleEntry answer : answers(csrv, 3)) {
            if (COMMENT.equals(answer.getEntryFieldValue("700001890"))) {
                assertEquals(first254 + "\u00e9 and more", answer.getEntryFieldValue("700002832"));
                assertEquals(first254, answer.getEntryFieldValue("700001832"));
            }
        }
    }

    /** A bridged default whose parameter holds the answer to a question not answered yet: that answer is blank. */
    @Test
    public void anAnswerTagOfAQuestionNotAnsweredYetIsBlank() throws Exception {
        IntakeTemplate.insertTemplateOnly(app::sql, "KSDEMO-T4", IntakeTemplate.SURVEY);
        app.sql("INSERT INTO KS_SRV_ContentsElementHTML (C179, C700000800, C700001202, C700001211, C700002303, C700002307,"
                + " C700001203, C1002, C700001690) VALUES ('KSDEMO-P4', 'KSDEMO-T4', 0, 1, 'KSDEMO-P4', 'Contents', 'Who', 'Who', ?)",
                "<div>Name: <input type='text' id='SRVQSTN_KSDEMO-Q5' name='SRVQSTN_KSDEMO-Q5'></div>");
        app.sql("INSERT INTO KS_SRV_SurveyQuestion (C179, C700000850, C700002303, C700001833, C700000002, C700005001, C710060709)"
                + " VALUES ('KSDEMO-Q5', 'KSDEMO-T4', 'KSDEMO-P4', 'Name', 'Text', 'True', 'Yes')");
        app.sql("INSERT INTO KS_RQT_BridgedResource (C179, C760000804, C760000800, C760000801, C760000200, C760000400, C760000802)"
                + " VALUES ('KSDEMO-R5', 'KSDEMO-T4', 'Dynamic Default', 'KSDEMO-Q5', 'User', ?, 'Short Description')",
                "'Login Name' = \"<%= parameter[\"Who\"] %>\"");
        app.sql("INSERT INTO KS_RQT_BridgedResourceParameter (C760000901, C760000500, C760000900) VALUES ('KSDEMO-R5', 'Who', ?)",
                "ali<FLD>Name;KSDEMO-Q5;ANSWER</FLD>ce");
        app.sql("INSERT INTO \"USER\" (C101, C102, C8) VALUES ('alice', 'a', 'Alice Adams')");

        Response r = app.get("behind/DisplayPage?srv=KSDEMO-T4");

        assertEquals(r.toString(), 200, r.status);
        assertTrue(r.body, r.body.contains(filled("KSDEMO-Q5", "Alice Adams")));
    }

    /** The browser's time zone (tzOffset, minutes behind UTC) moves the times that a page shows. */
    @Test
    public void pageShowsTheStartTimeInTheBrowsersTimeZone() throws Exception {
        String csrv = submitPage1("Green", "54321", "when");

        DateFormat shown = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.getDefault());
        long atUtc = shown.parse(startedAt(csrv, 0)).getTime();
        long atNewYork = shown.parse(startedAt(csrv, 300)).getTime();

        assertEquals(300 * 60000L, atUtc - atNewYork);
    }

    /** Page 2's start time, shown in a session whose browser has the given offset. */
    private static String startedAt(String csrv, int tzOffset) throws Exception {
        assertEquals(302, app.get("DisplayPage?csrv=" + csrv + "&tzOffset=" + tzOffset).status);
        String body = app.get("behind/DisplayPage?csrv=" + csrv).body;
        return body.replaceFirst("(?s).*<div id='DYNAMIC_TEXT_" + IntakeTemplate.STARTED + "'>([^<]*)</div>.*", "$1");
    }

    @Test
    public void submittingTheLastContentPageCompletesTheSubmission() throws Exception {
        String csrv = submitPage1("Green", "54321", "first");
        answers(csrv, 3);

        submitPage2(csrv, "second");

        assertEquals("Completed", status(csrv, "Completed"));
        assertEquals(IntakeTemplate.PAGE3, submission(csrv).getEntryFieldValue("700002304"));
        Response confirmation = app.get("behind/DisplayPage?csrv=" + csrv);
        assertTrue(confirmation.body, confirmation.body.contains("<div>Thank you.</div>"));
    }

    @Test
    public void reviewShowsEveryAnsweredPageWithItsAnswers() throws Exception {
        String csrv = submitPage1("Red", "11111", "reviewed");
        answers(csrv, 3);
        submitPage2(csrv, "reviewed again");
        answers(csrv, 4);

        Response r = app.get("behind/ReviewRequest?csrv=" + csrv + "&loadAllPages=true");

        assertEquals(r.toString(), 200, r.status);
        assertTrue(r.body, r.body.contains("<h2>About you</h2>"));
        assertTrue(r.body, r.body.contains("id='SRVQSTN_" + COLOUR + "' CHECKED"));
        assertTrue(r.body, r.body.contains(filled(ZIP, "11111")));
        assertTrue(r.body, r.body.contains("<h2>More</h2>"));
        assertTrue(r.body, r.body.contains(filled(COMMENT_AGAIN, "reviewed again")));
    }

    @Test
    public void reviewTabShowsOneAnsweredPage() throws Exception {
        String csrv = submitPage1("Red", "22222", "tab");
        answers(csrv, 3);

        Response r = app.get("behind/ReviewRequestPage?csrv=" + csrv + "&pageInstanceID=" + PAGE1);

        assertEquals(r.toString(), 200, r.status);
        assertTrue(r.body, r.body.contains("<h2>About you</h2>"));
        assertTrue(r.body, r.body.contains(filled(COMMENT, "tab")));
    }

    /** The review tab of no page shows the error page, also when debug logging is off. */
    @Test
    public void reviewTabWithoutAPageShowsTheErrorPage() throws Exception {
        String csrv = submitPage1("Red", "33333", "no page");
        assertEquals(302, app.get("ReviewRequestPage?csrv=" + csrv + "&tzOffset=0").status);
        Logger logger = SurveyLogger.getLogger();
        Level level = logger.getLevel();
        logger.setLevel(Level.INFO);
        try {
            Response r = app.get("ReviewRequestPage?csrv=" + csrv);

            assertEquals(r.toString(), 200, r.status);
            assertTrue(r.body, r.body.contains("Something went wrong."));
        } finally {
            logger.setLevel(level);
        }
    }

    /** A survey check's error names the message to show: here the template's own closed message. */
    @Test
    public void displayOfAClosedTemplateShowsItsClosedMessage() throws Exception {
        IntakeTemplate.insertTemplateOnly(app::sql, "KSDEMO-T3", "Other application");
        app.sql("UPDATE KS_SRV_SurveyTemplate SET C7 = 2 WHERE C179 = 'KSDEMO-T3'");
        app.sql("INSERT INTO KS_SRV_WebUserMessage (C7, C700000800, C700002315, C700002319) VALUES (0, 'KSDEMO-T3', ?, ?)",
                RemedyHandler.SURVEY_CLOSED_MESSAGE, "This survey is closed.");
        assertEquals(302, app.get("DisplayPage?srv=KSDEMO-T3&tzOffset=0").status);

        Response r = app.get("DisplayPage?srv=KSDEMO-T3");

        assertEquals(r.toString(), 200, r.status);
        assertTrue(r.body, r.body.contains("This survey is closed."));
    }

    @Test
    public void displayRedirectsToTheLicencePageOfEachApplication() throws Exception {
        assertEquals(302, app.get("DisplayPage?srv=" + TEMPLATE + "&tzOffset=0").status);
        assertLicencePage("DisplayPage?srv=" + TEMPLATE, "surveyLicenseError.html", "Kinetic Survey is not licensed");
        assertLicencePage("DisplayPage?srv=KSDEMO-T2", "requestLicenseError.html", "Kinetic Request is not licensed");
    }

    private static void assertLicencePage(String path, String page, String text) throws Exception {
        Response r = app.get(path);
        assertEquals(r.toString(), 302, r.status);
        assertNotNull(r.location);
        assertTrue(r.location, r.location.endsWith("/kinetic/resources/" + page));
        Response licence = app.get(r.location);
        assertEquals(200, licence.status);
        assertTrue(licence.body, licence.body.contains(text));
    }
}
