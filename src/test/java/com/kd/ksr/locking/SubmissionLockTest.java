package com.kd.ksr.locking;

import static com.kd.testing.IntakeTemplate.COLOUR;
import static com.kd.testing.IntakeTemplate.COMMENT_AGAIN;
import static com.kd.testing.IntakeTemplate.PAGE1;
import static com.kd.testing.IntakeTemplate.PAGE2;
import static com.kd.testing.IntakeTemplate.TEMPLATE;
import static com.kd.testing.IntakeTemplate.ZIP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.testing.IntakeTemplate;
import com.kd.testing.WebAppTestSupport;
import com.kd.testing.WebAppTestSupport.Response;

/**
 * Submission locks (SubmissionLockServlet, SubmitPage) in the running application: the Intake
 * template made manually lockable and requiring authentication, users ann and bob in its
 * lockable-by group, and for each test a submission that ann makes through SubmitPage. The JVM
 * runs west of GMT, as a server may, since the lock time is read back as GMT.
 */
public class SubmissionLockTest {

    private static TimeZone zone;
    private static WebAppTestSupport app;
    private static final Map<String, String> PAGE_1 = form("templateID", TEMPLATE, "pageID", PAGE1, "sessionID", "s1",
            "surveyRequestID", "null", "srv", TEMPLATE, "SRVQSTN_" + COLOUR, "Red", "SRVQSTN_" + ZIP, "12345");
    private static String csrv;
    private static String requestId;

    @BeforeClass
    public static void startApplication() throws Exception {
        zone = TimeZone.getDefault();
        // The default zone is moved west of GMT so that a lock time read in local time, rather
        // than GMT, is off by hours. That would break the 59/61-minute test. The old zone is kept
        // so it can be restored after the class.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        app = WebAppTestSupport.start();
        IntakeTemplate.insert(app::sql, IntakeTemplate.SURVEY);
        // The template is made manually lockable and requiring authentication, with KS_Unlockers
        // and KS_Lockers as its groups.
        app.sql("UPDATE KS_SRV_SurveyTemplate SET C700003001 = 'Require Authentication', C700002455 = 'manual',"
                + " C700002457 = 'KS_Unlockers', C700002458 = 'KS_Lockers' WHERE C179 = ?", TEMPLATE);
        // Both users are lockers and neither is an unlocker, so only the user holding a lock can
        // release it.
        app.sql("INSERT INTO \"USER\" (C101, C102, C104) VALUES ('ann', 'annpw', 'KS_Lockers'), ('bob', 'bobpw', 'KS_Lockers')");
    }

    @AfterClass
    public static void stopApplication() throws Exception {
        if (app != null) {
            app.stop();
        }
        TimeZone.setDefault(zone);
    }

    /** A new submission of page 1, made by ann through SubmitPage; ann stays logged in. */
    @Before
    public void newSubmission() throws Exception {
        // The app is shared by every test, so an Accept header left by a previous test is cleared
        // here.
        app.setHeader("Accept", null);
        login("ann");
        // The submission id is the csrv value in the redirect to DisplayPage.
        csrv = app.post("SubmitPage", PAGE_1).location.replaceFirst(".*DisplayPage\\?csrv=", "");
        // Field 1 of the submission record is the request id that SubmitPage names in its lock
        // message.
        requestId = submission().getEntryFieldValue("1");
    }

    private static Map<String, String> form(String... namesAndValues) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        // Names and values alternate, so an odd-length argument list throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return form;
    }

    /** Logs the user in with a new session (from the log-in page that SubmitPage sends to). */
    private static void login(String user) throws Exception {
        // Dropping the cookies forces a new session. The unauthenticated post below is what leads
        // to the log-in page, because the template requires authentication.
        app.clearCookies();
        app.post("SubmitPage", PAGE_1);
        Response in = app.post("KSAuthenticationServlet", form("UserName", user, "Password", user + "pw",
                "authenticationType", "Default", "originatingPage", app.url("SubmitPage")));
        // A 302 back to the originating page means the log-in succeeded.
        assertEquals(in.toString(), 302, in.status);
    }

    private static Response lock(String action) throws Exception {
        return app.get("SubmissionLockServlet?action=" + action + "&csrv=" + csrv);
    }

    private static String xml(int code, String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><submissionLock><responseMessage>" + message
                + "</responseMessage><responseCode>" + code + "</responseCode></submissionLock>";
    }

    private static SimpleEntry submission() throws Exception {
        return new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext()).getFirstSimpleEntry(
                "KS_SRV_CustomerSurvey_base", "'179' = \"" + csrv + "\"", new String[] {"1", "7"});
    }

    /** The lock's time set back by the given minutes, as GMT text the way the lock holds it. */
    private static void lockedMinutesAgo(int minutes) throws Exception {
        // The lock holds its time as GMT text in this pattern, so the replacement must be written
        // the same way.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Exactly one lock row must exist for this submission, or the setup did not lock it.
        assertEquals(1, app.sql("UPDATE KS_RQT_Lock SET C700000181 = ? WHERE C700000179 = ?",
                format.format(new Date(System.currentTimeMillis() - minutes * 60000L)), csrv));
    }

    @Test
    public void oneUserLocksAndUnlocksTheOtherThenLocks() throws Exception {
        assertEquals(xml(200, "Submission locked"), lock("lock").body);
        assertEquals(xml(200, "Submission is locked by the current user"), lock("isLockedByMe").body);

        login("bob");
        // The Accept header alone switches the answer to JSON, and responseCode comes back as the
        // string "200".
        app.setHeader("Accept", "application/json");
        JSONObject asked = (JSONObject) JSONValue.parse(lock("isLocked").body);
        assertEquals("Submission is locked", asked.get("responseMessage"));
        assertEquals("200", asked.get("responseCode"));
        app.setHeader("Accept", null);
        assertEquals(xml(200, "Submission is NOT locked by the current user"), lock("isLockedByMe").body);

        login("ann");
        assertEquals(xml(200, "Submission unlocked"), lock("unlock").body);
        login("bob");
        assertEquals(xml(200, "Submission is not locked"), lock("isLocked").body);
        assertEquals(xml(200, "Submission locked"), lock("lock").body);
        assertEquals(xml(200, "Submission is locked by the current user"), lock("isLockedByMe").body);
    }

    /** A browser's request, with its usual weighted Accept list: the answer is XML, and says so. */
    @Test
    public void aBrowsersRequestIsAnsweredAsXml() throws Exception {
        app.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

        Response r = lock("lock");

        assertEquals(xml(200, "Submission locked"), r.body);
        assertTrue(r.contentType, r.contentType.startsWith("application/xml;"));
    }

    @Test
    public void anotherUsersLockAndUnlockAreRefused() throws Exception {
        lock("lock");
        login("bob");

        Response locked = lock("lock");
        Response unlocked = lock("unlock");

        // A refusal still answers with HTTP 200; it shows only in the body, as responseCode 500.
        assertEquals(200, locked.status);
        assertEquals(xml(500, "Submission is locked by another user"), locked.body);
        assertEquals(xml(500, "You do not have permission to unlock this submission"), unlocked.body);
        login("ann");
        assertEquals(xml(200, "Submission is locked by the current user"), lock("isLockedByMe").body);
    }

    @Test
    public void aSubmitToASubmissionAnotherUserLockedIsRefused() throws Exception {
        lock("lock");
        login("bob");

        Response r = app.post("SubmitPage", form("templateID", TEMPLATE, "pageID", PAGE2, "sessionID", csrv,
                "surveyRequestID", requestId, "csrv", csrv, "SRVQSTN_" + COMMENT_AGAIN, "mine now"));

        // The refused submit returns a page that names the lock. The submission stays In Progress,
        // in field 7.
        assertEquals(r.toString(), 200, r.status);
        assertTrue(r.body, r.body.contains("Submission " + requestId + " is locked by another user."));
        assertEquals("In Progress", submission().getEntryFieldValue("7"));
    }

    @Test
    public void anAnonymousRequestIsUnauthorized() throws Exception {
        app.clearCookies();

        Response r = lock("lock");

        assertEquals(401, r.status);
        assertEquals("Submission locking requires authentication", r.errorMessage);
        // A refused anonymous request must leave no lock behind.
        assertNull(SubmissionLock.getLock(csrv));
    }

    @Test
    public void aLockOlderThanTheExpirationCountsAsUnlocked() throws Exception {
        lock("lock");
        login("bob");
        // 59 minutes is within the default 60-minute expiration; 61 minutes is past it.
        lockedMinutesAgo(59);
        assertEquals("within the default 60 minutes", xml(200, "Submission is locked"), lock("isLocked").body);

        lockedMinutesAgo(61);

        assertEquals(xml(200, "Submission is not locked"), lock("isLocked").body);
        // Once expired, the lock can be taken by a different user.
        assertEquals(xml(200, "Submission locked"), lock("lock").body);
        assertEquals(xml(200, "Submission is locked by the current user"), lock("isLockedByMe").body);
    }
}
