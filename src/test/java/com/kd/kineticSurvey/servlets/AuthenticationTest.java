package com.kd.kineticSurvey.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.kineticSurvey.beans.InitialProperties;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.StringEncrypter;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.testing.WebAppTestSupport;
import com.kd.testing.WebAppTestSupport.Response;

/**
 * Log-in and log-out (KSAuthenticationServlet with login.jsp), the forced password change
 * (ForcePwdChange), templates that require authentication (SubmitPage) and the access filters,
 * through the application running in Jetty. The forced change is checked only when the default
 * user impersonates the users (API_IMPERSONATE_USER), so these settings turn it on.
 */
public class AuthenticationTest {

    private static WebAppTestSupport app;

    @BeforeClass
    public static void startApplication() throws Exception {
        Properties settings = new Properties();
        // The forced password change is checked only with impersonation on.
        settings.setProperty("API_IMPERSONATE_USER", "true");
        // The local config admin's password, encrypted as the start-up decrypts it.
        String seed = InitialProperties.getInitialProperties().getProperty("ENCRYPTION_SEED");
        // This is encrypted with seed plus salt, as start-up decrypts it. accessFilters logs in as
        // admin with this password.
        settings.setProperty("CONFIG_ADMIN_PWD",
                new StringEncrypter("DESede", seed + SurveyUtilities.ENCRYPTION_SALT).encrypt("localpw"));
        app = WebAppTestSupport.start(settings);
        // alice belongs to Administrator, which can open AdminConsole.
        user("alice", "alicepw", "Administrator", null);
    }

    @AfterClass
    public static void stopApplication() throws Exception {
        if (app != null) {
            app.stop();
        }
    }

    @Before
    public void newVisitor() {
        // Cookies and headers carry over between requests and tests, so each test starts with no
        // session and no extra headers.
        app.clearCookies();
        app.setHeader("X-Requested-With", null);
        app.setHeader("Referer", null);
        app.setHeader("User-Agent", null);
    }

    private static void user(String name, String password, String groups, Integer forceChange) throws Exception {
        // USER is a reserved word in SQL, so the table name is quoted. C124 set to 1 forces a
        // password change; null does not.
        app.sql("INSERT INTO \"USER\" (C101, C102, C104, C124) VALUES (?, ?, ?, ?)", name, password, groups, forceChange);
    }

    private static Map<String, String> form(String... namesAndValues) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return form;
    }

    /**
     * This posts straight to the servlet with the given originatingPage, without the page's hidden
     * fields.
     */
    private static Response login(String user, String password, String originatingPage) throws Exception {
        return app.post("KSAuthenticationServlet", form("UserName", user, "Password", password, "Authentication", "",
                "originatingPage", originatingPage, "authenticationType", ""));
    }

    /** Opens login.jsp and posts its form with the user's name and password filled in. */
    private static Response loginThroughThePage(String user, String password) throws Exception {
        String page = app.get("login.jsp").body;
        Map<String, String> form = form("UserName", user, "Password", password, "Authentication", "");
        // This copies the page's hidden fields, unescaped because the page writes them
        // HTML-escaped. The pattern needs type, name and value in that order.
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
        while (hidden.find()) {
            form.put(hidden.group(1), StringEscapeUtils.unescapeHtml4(hidden.group(2)));
        }
        return app.post("KSAuthenticationServlet", form);
    }

    /** The messages login.jsp shows from the session's UserContext. */
    private static String loginPageMessages() throws Exception {
        // (?s) lets the pattern span lines. If the heading or form is missing, the whole body is
        // returned.
        return app.get("login.jsp").body.replaceAll("(?s).*<h1>Log in</h1>(.*)<form.*", "$1").trim();
    }

    /** The filter let the request through: no redirect to log in, no 401 or 403. */
    private static void assertPasses(Response r) {
        assertNull(r.toString(), r.location);
        assertTrue(r.toString(), r.status != 401 && r.status != 403);
    }

    @Test
    public void logInAndOut() throws Exception {
        Response in = login("alice", "alicepw", app.url("index.html"));
        assertEquals(app.url("index.html"), in.location);
        assertPasses(app.get("AdminConsole"));

        Response out = app.get("KSAuthenticationServlet?logout=true&logoutURL=" + URLEncoder.encode(app.url("login.jsp"), "UTF-8"));

        assertEquals(app.url("login.jsp"), out.location);
        assertEquals(app.url("login.jsp"), app.get("AdminConsole").location);
        login("alice", "alicepw", app.url("index.html"));
        app.setHeader("Referer", app.url("index.html"));
        // Upper-case LOGOUT also logs out. With no logoutURL, the redirect goes to the Referer.
        assertEquals("without logoutURL to the referer", app.url("index.html"), app.get("KSAuthenticationServlet?LOGOUT=1").location);
    }

    /** The log-in and the log-out go back to a page of the application only. */
    @Test
    public void logInAndOutDoNotGoToAnotherSite() throws Exception {
        // The refused visit records AdminConsole as the page to return to after logging in.
        app.get("AdminConsole");
        // An originatingPage on another site is ignored in favour of the recorded page.
        assertEquals(app.url("AdminConsole"), login("alice", "alicepw", "http://elsewhere.example/page").location);
        assertPasses(app.get("AdminConsole"));

        app.setHeader("Referer", app.url("index.html"));
        // A logoutURL on another site is ignored in favour of the Referer, and the user is still
        // logged out.
        assertEquals(app.url("index.html"),
                app.get("KSAuthenticationServlet?logout=true&logoutURL=" + URLEncoder.encode("http://elsewhere.example/bye", "UTF-8")).location);
        assertEquals(app.url("login.jsp"), app.get("AdminConsole").location);
    }

    /** A session used from another browser is no longer logged in. */
    @Test
    public void aSessionUsedFromAnotherBrowserIsNotLoggedIn() throws Exception {
        app.setHeader("User-Agent", "first browser");
        login("alice", "alicepw", app.url("index.html"));
        assertPasses(app.get("AdminConsole"));

        // The session is tied to the User-Agent it logged in with.
        app.setHeader("User-Agent", "second browser");

        assertEquals(app.url("login.jsp"), app.get("AdminConsole").location);
    }

    @Test
    public void forcedPasswordChange() throws Exception {
        user("mike", "mikepw", "KS_SRV_Manager", 1);
        // ImportTemplateServlet becomes the page to return to after the change.
        assertEquals(app.url("login.jsp"), app.get("ImportTemplateServlet").location);
        assertEquals(app.url("DisplayPage?srv=forcePasswordChange"), loginThroughThePage("mike", "mikepw").location);

        Response changed = app.post("ForcePwdChange", form("arLogin", "mike", "cPwd", "mikepw", "nPwd", "mikenew", "nPwdConfirm", "mikenew"));

        // The change leads back to the recorded page, but the user has to log in again first.
        // After that, only the new password works.
        assertEquals(app.url("ImportTemplateServlet"), changed.location);
        assertEquals(app.url("login.jsp"), app.get("ImportTemplateServlet").location);
        assertTrue(loginPageMessages().contains("Your password was successfully changed."));
        loginThroughThePage("mike", "mikepw");
        assertEquals(app.url("login.jsp"), app.get("ImportTemplateServlet").location);
        assertTrue(loginPageMessages().contains("Authentication failed"));
        loginThroughThePage("mike", "mikenew");
        assertPasses(app.get("ImportTemplateServlet"));
    }

    @Test
    public void templateRequiringAuthentication() throws Exception {
        // SubmitPage reads the template's data set items (CustomerSurvey.submitAnswers).
        app.sql("INSERT INTO KS_SRV_SurveyTemplate (C179, C7, C700001000, C700036000, C700003001, C700000829) "
                + "VALUES ('TA', 1, 'Secure', 'Kinetic Request', 'Require Authentication', 'DS1')");
        app.sql("INSERT INTO KS_SRV_DataSet (C700000829, C700000810, C700000811) VALUES ('DS1', 'Note', '8')");
        String page = "INSERT INTO KS_SRV_ContentsElementHTML (C179, C700000800, C700001202, C700001211, C700002303, C700002307) "
                + "VALUES (?, 'TA', 0, ?, ?, ?)";
        app.sql(page, "P1", 1, "P1", "Contents");
        app.sql(page, "P2", 2, "P2", "Confirmation");
        app.sql("INSERT INTO KS_SRV_SurveyQuestion (C179, C700000850, C700002303, C700000002) VALUES ('Q1', 'TA', 'P1', 'Text')");
        Map<String, String> submit = form("templateID", "TA", "pageID", "P1", "sessionID", "S1", "srv", "TA", "SRVQSTN_Q1", "hi");

        assertEquals(app.url("login.jsp"), app.post("SubmitPage", submit).location);
        // After logging in, the user goes back to SubmitPage, and the same post is then accepted.
        assertEquals(app.url("SubmitPage"), loginThroughThePage("alice", "alicepw").location);
        Response submitted = app.post("SubmitPage", submit);

        String prefix = app.url("DisplayPage?csrv=");
        assertTrue(submitted.toString(), submitted.location.startsWith(prefix));
        String csrv = submitted.location.substring(prefix.length());
        // The submission made after log-in is owned (field 2) by the user who logged in.
        assertEquals("alice", new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext()).getFirstSimpleEntry(
                "KS_SRV_CustomerSurvey_base", "'179' = \"" + csrv + "\"", new String[] {"2"}).getEntryFieldValue("2"));
    }

    @Test
    public void accessFilters() throws Exception {
        user("max", "maxpw", "KS_SRV_Manager", null);
        assertEquals(app.url("login.jsp"), app.get("AdminConsole").location);
        // "admin" is the local config admin whose password was set at start-up.
        assertEquals(app.url("AdminConsole"), loginThroughThePage("admin", "localpw").location);
        assertPasses(app.get("AdminConsole"));
        app.clearCookies();
        app.get("AdminConsole");
        loginThroughThePage("alice", "alicepw");
        assertPasses(app.get("AdminConsole"));
        app.clearCookies();
        app.get("ImportTemplateServlet");
        loginThroughThePage("max", "maxpw");
        assertPasses(app.get("ImportTemplateServlet"));

        // A KS_SRV_Manager may use ImportTemplateServlet but not AdminConsole, and is sent to log
        // in with a message.
        assertEquals(app.url("login.jsp"), app.get("AdminConsole").location);
        assertTrue(loginPageMessages().contains("This user does not have the required credentials for this resource"));
    }

    @Test
    public void wrongPasswordAndUnknownUserComeBackToTheLoginPage() throws Exception {
        app.get("AdminConsole");
        // A failed log-in still goes to the recorded page, which then sends the user back to log
        // in.
        assertEquals(app.url("AdminConsole"), loginThroughThePage("alice", "guess").location);
        assertEquals(app.url("login.jsp"), app.get("AdminConsole").location);
        // Exact equality: the page shows this message and nothing else.
        assertEquals("<p class=\"error\">Authentication failed</p>", loginPageMessages());
        loginThroughThePage("nobody", "guess");
        assertEquals(app.url("login.jsp"), app.get("AdminConsole").location);
        assertEquals("<p class=\"error\">Authentication failed</p>", loginPageMessages());
    }

    @Test
    public void xmlHttpRequestsGetAStatusAndTheMessageInAHeader() throws Exception {
        user("mia", "miapw", "KS_SRV_Manager", null);
        // With this header, the filters and the servlet answer with 401 or 403 and put the message
        // in a header instead of redirecting.
        app.setHeader("X-Requested-With", "XMLHttpRequest");

        Response wrong = login("alice", "guess", app.url("index.html"));
        Response anonymous = app.get("AdminConsole");
        Response right = login("mia", "miapw", app.url("index.html"));
        Response refused = app.get("AdminConsole");

        assertEquals(401, wrong.status);
        assertEquals("Invalid credentials, try again.", wrong.errorMessage);
        assertEquals(401, anonymous.status);
        assertEquals("Authentication Required", anonymous.errorMessage);
        assertEquals(200, right.status);
        assertEquals(403, refused.status);
        assertEquals("This user does not have the required credentials for this resource", refused.errorMessage);
    }

    @Test
    public void passwordChangeErrorsGoBackToTheChangePage() throws Exception {
        user("fred", "fredpw", "KS_SRV_Manager", 1);
        app.get("ImportTemplateServlet");
        loginThroughThePage("fred", "fredpw");

        Response wrong = app.post("ForcePwdChange", form("arLogin", "fred", "cPwd", "guess", "nPwd", "a", "nPwdConfirm", "a"));
        // The messages are read before the next request changes them.
        String wrongMessages = loginPageMessages();
        app.setHeader("Referer", app.url("DisplayPage?srv=forcePasswordChange&from=form"));
        // With a Referer, a failed change goes back to that page.
        Response differ = app.post("ForcePwdChange", form("arLogin", "fred", "cPwd", "fredpw", "nPwd", "a", "nPwdConfirm", "b"));

        assertEquals(app.url("DisplayPage?srv=forcePasswordChange"), wrong.location);
        assertTrue(wrongMessages.contains("The current password is incorrect."));
        assertEquals(app.url("DisplayPage?srv=forcePasswordChange&from=form"), differ.location);
        assertTrue(loginPageMessages().contains("Password does not match the confirmation password."));
        // Fred is still forced to change, since no change succeeded.
        assertEquals(app.url("DisplayPage?srv=forcePasswordChange"), loginThroughThePage("fred", "fredpw").location);
        app.clearCookies();
        app.setHeader("Referer", null);
        // Even with no session and no Referer, a failed change leads to the change page.
        assertEquals("a new session", app.url("DisplayPage?srv=forcePasswordChange"),
                app.post("ForcePwdChange", form("arLogin", "fred", "cPwd", "fredpw", "nPwd", "a", "nPwdConfirm", "a")).location);
    }
}
