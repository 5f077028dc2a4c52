package com.kd.kineticSurvey.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.testing.WebAppTestSupport;
import com.kd.testing.WebAppTestSupport.Response;

/**
 * File upload (UploadFile), simple data requests and attachment download (SimpleDataRequest) in
 * the running application: a template whose page has two attachment questions, {@link #LIMITED}
 * (1 kB, pdf enforced) and {@link #ANY} (no limit), and a required radio button {@link #AGREE},
 * and a simple data request of the template over
 * three KS_SRV_Category records. DisplayPage stops at the licence check before it marks the
 * session, so each test's session is marked by a simple data request of the template first.
 */
public class UploadAndDataRequestTest {

    private static final String TEMPLATE = "UPL-T1";
    private static final String PAGE = "UPL-P1";
    private static final String LIMITED = "UPL-Q1";
    private static final String ANY = "UPL-Q2";
    private static final String AGREE = "UPL-Q3";
    /**
     * The id holds double quotes, the character that delimits values in the qualifications these
     * tests write.
     */
    private static final String QUOTED = "UPL-\"Q4\"";

    private static WebAppTestSupport app;

    /** This test's page session (the sessionID that the page sends). */
    private String session;

    @BeforeClass
    public static void startApplication() throws Exception {
        app = WebAppTestSupport.start();
        app.sql("INSERT INTO KS_SRV_SurveyTemplate (C179, C7, C700001000, C600000500, C700036000, C700002486, C700000829)"
                + " VALUES (?, 1, 'Files', 'HR', 'Kinetic Survey', 0, 'Default')", TEMPLATE);
        // The 'Default' data set that the template names.
        app.sql("INSERT INTO KS_SRV_DataSet (C700000829, C700000810, C700000811) VALUES ('Default', 'Attribute 1', '700001806')");
        String page = "INSERT INTO KS_SRV_ContentsElementHTML (C179, C700000800, C700001202, C700001211, C700002303, C700002307,"
                + " C700001203, C1002, C700001690) VALUES (?, ?, 0, ?, ?, ?, 'Files', 'Files', ?)";
        // Page 1 of the template, with inputs named SRVQSTN_ plus each question id.
        app.sql(page, PAGE, TEMPLATE, 1, PAGE, "Contents", "<input type='text' id='SRVQSTN_" + LIMITED + "' name='SRVQSTN_"
                + LIMITED + "'><input type='text' id='SRVQSTN_" + ANY + "' name='SRVQSTN_" + ANY + "'><input type='radio' id='SRVQSTN_"
                + AGREE + "' name='SRVQSTN_" + AGREE + "' value='Yes'>");
        // Page 2, the confirmation page that follows page 1.
        app.sql(page, "UPL-P2", TEMPLATE, 2, "UPL-P2", "Confirmation", "<div>Thank you.</div>");
        String question = "INSERT INTO KS_SRV_SurveyQuestion (C179, C700000850, C700002303, C700001833, C700000002,"
                + " C700002350, C700002360, C700002390) VALUES (?, ?, ?, ?, 'Attachment', ?, ?, ?)";
        // LIMITED: a limit of 1 (shown as "1 kb"), pdf only, enforced.
        app.sql(question, LIMITED, TEMPLATE, PAGE, "Quote", 1, "pdf", "Enforce");
        // No limit and no file type for ANY or QUOTED.
        app.sql(question, ANY, TEMPLATE, PAGE, "Any file", null, null, null);
        app.sql(question, QUOTED, TEMPLATE, PAGE, "Quoted id", null, null, null);
        // Required radio button; "Please agree." is the message an empty answer brings back.
        app.sql("INSERT INTO KS_SRV_SurveyQuestion (C179, C700000850, C700002303, C700001833, C700000002, C700005010, C700000855,"
                + " C700001177, C700001179) VALUES (?, ?, ?, 'Agree', 'List', 'Radio Button', ?, 'True', 'Please agree.')",
                AGREE, TEMPLATE, PAGE, AGREE);
        // The generic error is what an upload from an unmarked session shows.
        app.sql("INSERT INTO KS_SRV_WebUserMessage (C7, C700002315, C700002319) VALUES (0, 'Generic Error', 'Something went wrong.')");
        // The insert order (Facilities, Hardware, Access) is neither ascending nor descending, so
        // the order checks really test the sort.
        app.sql("INSERT INTO KS_SRV_Category (C600000500, C700036000) VALUES ('Facilities', 'Kinetic Survey'),"
                + " ('Hardware', 'Kinetic Survey'), ('Access', 'Kinetic Survey')");
        // The qualification takes the app parameter through <FLD>Application;app</FLD>. Up to 10
        // records, sorted by name descending, each field given as id;label, so 600000500 comes
        // back as "Name".
        app.sql("INSERT INTO KS_SRV_SimpleDataRequest (C179, C7, C700001001, C700000030, C600000300, C700000034, C700007040,"
                + " C700007050, C700007051, C700007034) VALUES ('UPL-SDR1', 0, ?, 'Categories', 'KS_SRV_Category',"
                + " '''700036000'' = \"<FLD>Application;app</FLD>\"', 10, '600000500;Name', 'Descending',"
                + " '600000500;Name,700036000;Application')", TEMPLATE);
    }

    @AfterClass
    public static void stopApplication() throws Exception {
        if (app != null) {
            app.stop();
        }
    }

    /** A new session: the display request (licence redirect) and a data request of the template. */
    @Before
    public void markSession() throws Exception {
        // A fresh id per test keeps each test's work/<session> folder empty at the start.
        session = "S" + System.nanoTime();
        // A new servlet session, not yet marked.
        app.clearCookies();
        assertEquals(302, app.get("DisplayPage?srv=" + TEMPLATE + "&tzOffset=0").status);
        assertEquals(200, dataRequest("UPL-SDR1", "").status);
    }

    private Response dataRequest(String id, String more) throws Exception {
        return app.get("SimpleDataRequest?dataRequestId=" + id + "&requestName=cats&sessionId=" + session
                + "&app=Kinetic%20Survey" + more);
    }

    private Response upload(String questionId, String name, String content) throws Exception {
        File file = new File(Files.createTempDirectory("upload").toFile(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.US_ASCII));
        // The id is URL-encoded because QUOTED holds quotes.
        return app.postMultipart("UploadFile?questionID=" + URLEncoder.encode(questionId, "UTF-8") + "&sessionID=" + session,
                Collections.<String, String>emptyMap(), "file", file);
    }

    private File[] stored(String questionId) {
        // Uploads land in work/<session>/<question id>; no folder yet means no files.
        File[] files = new File(app.getWebAppDir(), "work/" + session + "/" + questionId).listFiles();
        return files == null ? new File[0] : files;
    }

    /** The page's form as it posts the file's name for ANY and the given answer to AGREE. */
    private Map<String, String> page(String fileName, String agree) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("templateID", TEMPLATE);
        form.put("pageID", PAGE);
        form.put("sessionID", session);
        // The literal text "null", not a missing field.
        form.put("surveyRequestID", "null");
        form.put("srv", TEMPLATE);
        form.put("SRVQSTN_" + ANY, fileName);
        form.put("SRVQSTN_" + AGREE, agree);
        return form;
    }

    /** The Question Attachment record of the given file, once the answer thread has stored it. */
    private static SimpleEntry storedAttachment(String fileName) throws Exception {
        // The answer thread stores the attachment after the submit has answered, so this polls up
        // to 100 times, 50 ms apart, about 5 s.
        for (int i = 0; i < 100; i++) {
            List<SimpleEntry> attachments = new ArsHelper(RemedyHandler.getDefaultHelperContext(), "KS_ACC_Attachment")
                    .doGetSimpleEntryList("'700000085' = \"Question Attachment\"");
            for (SimpleEntry attachment : attachments == null ? Collections.<SimpleEntry>emptyList() : attachments) {
                if (fileName.equals(attachment.getEntryFieldValue("700000001"))) {
                    return attachment;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the answer thread did not store " + fileName);
    }

    private static String repeat(char c, int count) {
        // A new char array is all '\0', so every char becomes c.
        return new String(new char[count]).replace('\0', c);
    }

    @Test
    public void dataRequestAnswersTheRecordsInTheRecordsSortOrder() throws Exception {
        Response r = dataRequest("UPL-SDR1", "");

        assertEquals(r.toString(), 200, r.status);
        assertTrue(r.body, r.body.contains("<requestName>cats</requestName>"));
        // n occurrences split the body into n + 1 parts, so 3 records give 4 parts.
        assertEquals(r.body, 3, r.body.split("<record>").length - 1);
        assertTrue(r.body, r.body.contains("<field id=\"Name\">Hardware</field>"));
        // Descending by name: Hardware, Facilities, Access.
        assertTrue(r.body, r.body.indexOf(">Hardware<") < r.body.indexOf(">Facilities<"));
        assertTrue(r.body, r.body.indexOf(">Facilities<") < r.body.indexOf(">Access<"));
    }

    @Test
    public void formatAnswersThePartialWithTheRecords() throws Exception {
        // recordList gives one list item per record, in the same sorted order.
        Response r = dataRequest("UPL-SDR1", "&format=recordList&fields=600000500");

        assertEquals(r.toString(), 200, r.status);
        assertTrue(r.body, r.body.contains("<li><span class=\"field\">Hardware</span></li>\n"
                + "<li><span class=\"field\">Facilities</span></li>\n<li><span class=\"field\">Access</span></li>"));
    }

    @Test
    public void unknownDataRequestAnswers500WithItsMessage() throws Exception {
        Response r = dataRequest("NO-SUCH", "");

        assertEquals(500, r.status);
        assertEquals("Failed to retrieve a valid request with ID: NO-SUCH", r.errorMessage);
    }

    /** A template that needs a login: the data request sends a new session to it (S13). */
    @Test
    public void dataRequestOfATemplateNeedingLoginAsksForIt() throws Exception {
        app.sql("INSERT INTO KS_SRV_SurveyTemplate (C179, C7, C700001000, C700036000, C700003001)"
                + " VALUES ('UPL-T2', 1, 'Own record', 'Kinetic Survey', 'Yes')");
        app.sql("INSERT INTO KS_SRV_SimpleDataRequest (C179, C7, C700001001, C600000300, C700000034, C700007040, C700007034)"
                + " VALUES ('UPL-SDR2', 0, 'UPL-T2', 'User', '''101'' = \"$\\USER$\"', 5, '101;Login')");

        Response page = dataRequest("UPL-SDR2", "");
        // An XMLHttpRequest request gets 401 instead of a redirect; the header is removed again so
        // later requests are plain.
        app.setHeader("X-Requested-With", "XMLHttpRequest");
        Response script = dataRequest("UPL-SDR2", "");
        app.setHeader("X-Requested-With", null);

        assertEquals(page.toString(), 302, page.status);
        assertTrue(page.location, page.location.endsWith("/kinetic/login.jsp"));
        assertEquals(script.toString(), 401, script.status);
        assertEquals("Authentication Required", script.errorMessage);
    }

    /** $\USER$ in the qualification is the logged-in user's name, a dollar sign in it included. */
    @Test
    public void dataRequestOfATemplateNeedingLoginAnswersTheUsersOwnRecord() throws Exception {
        app.sql("INSERT INTO KS_SRV_SurveyTemplate (C179, C7, C700001000, C700036000, C700003001)"
                + " VALUES ('UPL-T3', 1, 'Own record', 'Kinetic Survey', 'Yes')");
        app.sql("INSERT INTO KS_SRV_SimpleDataRequest (C179, C7, C700001001, C600000300, C700000034, C700007040, C700007034)"
                + " VALUES ('UPL-SDR3', 0, 'UPL-T3', 'User', '''101'' = \"$\\USER$\"', 5, '101;Login')");
        // $\USER$ is itself marked with dollar signs, so a $ in the name checks that the name goes
        // in as written.
        app.sql("INSERT INTO \"USER\" (C101, C102) VALUES ('pay$roll', 'secret')");
        // Not logged in, the request redirects; after the login the same request answers.
        assertEquals(302, dataRequest("UPL-SDR3", "").status);
        assertEquals(302, app.logIn("pay$roll", "secret", "Default", "DeployResource").status);

        Response r = dataRequest("UPL-SDR3", "");

        assertEquals(r.toString(), 200, r.status);
        assertTrue(r.body, r.body.contains("<field id=\"Login\">pay$roll</field>"));
    }

    /** Uploads to the limited question first: the question without a limit takes any size after it (S5). */
    @Test
    public void uploadStoresTheFileAndAnswersThePageThatSetsTheLink() throws Exception {
        // LIMITED is checked first, so its 1 kb limit must not carry over to ANY's 2048-byte file.
        assertTrue(upload(LIMITED, "quote.pdf", "%PDF small").body.contains("successfully been uploaded"));
        String content = repeat('x', 2048);

        Response r = upload(ANY, "notes.txt", content);

        assertEquals(r.toString(), 200, r.status);
        assertTrue(r.body, r.body.contains("fileLoader.questionObj.value = \"notes.txt\";"));
        assertTrue(r.body, r.body.contains("actions._setFileLink(fileLoader.questionObj);"));
        assertEquals(1, stored(ANY).length);
        assertEquals(content, new String(Files.readAllBytes(stored(ANY)[0].toPath()), StandardCharsets.US_ASCII));
    }

    /** A question whose id holds double quotes is found, and takes the file. */
    @Test
    public void uploadToAQuestionWhoseIdHoldsDoubleQuotes() throws Exception {
        Response r = upload(QUOTED, "notes.txt", "text");

        assertTrue(r.body, r.body.contains("successfully been uploaded"));
        assertEquals(1, stored(QUOTED).length);
    }

    /**
     * Two uploads at once: one to ANY, whose file comes slowly, and one to LIMITED while the first
     * waits for the rest of its file. Each is checked against its own question.
     */
    @Test
    public void concurrentUploadsAreEachCheckedAgainstTheirOwnQuestion() throws Exception {
        String boundary = "----slow";
        byte[] body = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"notes.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n" + repeat('x', 1000) + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);
        HttpURLConnection slow = (HttpURLConnection) new URL(app.url("UploadFile?questionID=" + ANY + "&sessionID=" + session)).openConnection();
        slow.setDoOutput(true);
        // With a fixed length the server waits for the rest of the body after the first half.
        slow.setFixedLengthStreamingMode(body.length);
        slow.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // The same servlet session that markSession marked.
        slow.setRequestProperty("Cookie", "JSESSIONID=" + app.cookie("JSESSIONID"));
        OutputStream out = slow.getOutputStream();
        // Half the body, then a pause, during which the LIMITED upload runs.
        out.write(body, 0, body.length / 2);
        out.flush();
        Thread.sleep(2000);

        assertTrue(upload(LIMITED, "quote.pdf", "%PDF small").body.contains("successfully been uploaded"));
        // notes.txt would fail LIMITED's pdf rule, so success shows it was checked against ANY.
        out.write(body, body.length / 2, body.length - body.length / 2);
        out.close();
        String answer = IOUtils.toString(slow.getInputStream(), StandardCharsets.UTF_8);

        assertTrue(answer, answer.contains("successfully been uploaded"));
        assertEquals(1, stored(ANY).length);
    }

    @Test
    public void submittedAttachmentIsStoredAndDownloadsWithTheSameBytes() throws Exception {
        upload(ANY, "notes.txt", "the attachment's bytes");
        Response submit = app.post("SubmitPage", page("notes.txt", "Yes"));
        assertEquals(submit.toString(), 302, submit.status);
        // The redirect carries the csrv id that the download uses as its session.
        String csrv = submit.location.replaceFirst(".*csrv=", "");
        // The download only works once the answer thread has stored the file.
        storedAttachment("notes.txt");

        Response r = app.get("SimpleDataRequest?dataRequestId=attachment&requestName=file&sessionId=" + csrv
                + "&questionId=" + ANY + "&fileName=notes.txt");

        assertEquals(r.toString(), 200, r.status);
        assertEquals("the attachment's bytes", r.body);
    }

    /** The page that comes back for an invalid answer keeps the session its file was uploaded under. */
    @Test
    public void fileUploadedBeforeAnInvalidAnswerIsStoredWithTheValidSubmit() throws Exception {
        upload(ANY, "kept.txt", "kept");

        // An empty answer to the required question sends the page back.
        Response invalid = app.post("SubmitPage", page("kept.txt", ""));
        assertTrue(invalid.body, invalid.body.contains("<li>Please agree.</li>"));
        // The page keeps the same sessionID, so the file in work/<session> is still found on the
        // next submit.
        assertTrue(invalid.body, invalid.body.contains("<input type=\"hidden\" name=\"sessionID\" value=\"" + session + "\">"));
        assertEquals(302, app.post("SubmitPage", page("kept.txt", "Yes")).status);

        storedAttachment("kept.txt");
    }

    @Test
    public void uploadRefusesWhatTheQuestionDoesNotAllow() throws Exception {
        // 2048 bytes is over LIMITED's 1 kb.
        Response tooBig = upload(LIMITED, "quote.pdf", repeat('x', 2048));
        assertTrue(tooBig.body, tooBig.body.contains("exceeds the allowable limit of <b>1 kb</b>"));

        Response wrongType = upload(LIMITED, "quote.txt", "text");
        assertTrue(wrongType.body, wrongType.body.contains("Please only upload files with the following extentions :\n.pdf"));
        // Neither refused file is stored.
        assertEquals(0, stored(LIMITED).length);

        // Without the cookie the session is unmarked, so even ANY refuses the file.
        app.clearCookies();
        Response unmarked = upload(ANY, "notes.txt", "text");
        assertTrue(unmarked.body, unmarked.body.contains("Something went wrong."));
        assertFalse(unmarked.body.contains("successfully"));
        assertEquals(0, stored(ANY).length);
    }
}
