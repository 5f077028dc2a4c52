package com.kd.kineticSurvey.impl;

import static org.junit.Assert.assertTrue;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;

import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.ksr.bridges.KsrBridgePropertyManager;
import com.kd.testing.ArServerTestSupport;

/**
 * Bridged question defaults and dynamic lists on a page: the calls the page display makes for a
 * new page (CustomerSurvey#loadPageInfo), from the template's page questions and their bridged
 * resources to the page HTML with the default value and the list options filled in; and the same
 * for local defaults and lists (read from a form of the same server) and date/time defaults.
 */
public class BridgedQuestionDefaultsTest {
    @Rule
    public ArServerTestSupport ar = new ArServerTestSupport();

    @Test
    public void bridgedDefaultAndDynamicListFilledFromTheBridge() throws Exception {
        KsrBridgePropertyManager.setContext(RemedyHandler.getDefaultHelperContext());
        ar.sql("INSERT INTO KS_SRV_SurveyTemplate (C179, C7, C700001000, C600000500, C700036000) VALUES ('T1', 1, 'Form', 'HR', 'Kinetic Request')");
        ar.sql("INSERT INTO KS_SRV_ContentsElementHTML (C179, C700000800, C700001202, C700001211, C700002303) VALUES ('P1', 'T1', 0, 1, 'P1')");
        // Parameters in order: question id, type, and three flag columns. A null leaves that
        // column unset.
        String question = "INSERT INTO KS_SRV_SurveyQuestion (C179, C700000850, C700002303, C700000002, C700005001, C710060709, C710060706, C700000856)"
            + " VALUES (?, 'T1', 'P1', ?, ?, ?, ?, '')";
        ar.sql(question, "Q1", "Text", "True", "Yes", null);
        ar.sql(question, "Q2", "Dynamic List", null, null, "Yes");
        ar.sql("INSERT INTO \"USER\" (C101, C102, C8) VALUES ('alice', 'a', 'Alice Adams')");
        ar.sql("INSERT INTO \"USER\" (C101, C102, C8) VALUES ('albert', 'b', 'Albert Ames')");
        String resource = "INSERT INTO KS_RQT_BridgedResource (C179, C760000804, C760000800, C760000801, C760000200, C760000400, C760000802, C760000803)"
            + " VALUES (?, 'T1', ?, ?, 'User', ?, ?, ?)";
        // R1's qualification takes the parameter Who, which R1's parameter row below sets to
        // alice. So Q1's default is Alice Adams.
        ar.sql(resource, "R1", "Dynamic Default", "Q1", "'Login Name' = \"<%= parameter[\"Who\"] %>\"", "Short Description", null);
        // R2 matches the logins alice and albert. Option values are login names and labels are
        // short descriptions.
        ar.sql(resource, "R2", "Dynamic List", "Q2", "'Login Name' LIKE \"al%\"", "Login Name", "Short Description");
        ar.sql("INSERT INTO KS_RQT_BridgedResourceParameter (C760000901, C760000500, C760000900) VALUES ('R1', 'Who', 'alice')");

        RemedyHandler rh = new RemedyHandler(RemedyHandler.getDefaultHelperContext());
        CustomerSurvey cs = new CustomerSurvey(Locale.US, rh.getSurveyTemplate("'179' = \"T1\""), rh);
        cs.setSurveyTemplateInstanceID("T1");
        cs.setPageInstanceID("P1");
        String html = QuestionDefaultHandler.insertQuestionDefaultValues(cs,
            "<input type='text' id='SRVQSTN_Q1' name='Q1'/><select id='SRVQSTN_Q2' name='Q2'></select>");

        // The default is written as value="..." just before the question's name attribute.
        assertTrue("the bridged default: " + html, html.contains("value=\"Alice Adams\" name='Q1'"));
        // Options are sorted by label, so Albert Ames comes before Alice Adams. An empty option
        // comes first.
        assertTrue("the list, value and label, sorted by label: " + html, html.contains(
            "<option value=''></option>\n<option value='albert'>Albert Ames</option><option value='alice'>Alice Adams</option></select>"));
    }

    /** The page's default values from the given questions (and page HTML) of template T2, whose name has double quotes. */
    private String defaultsOfPageTwo(String pageHtml) throws Exception {
        KsrBridgePropertyManager.setContext(RemedyHandler.getDefaultHelperContext());
        RemedyHandler rh = new RemedyHandler(RemedyHandler.getDefaultHelperContext());
        CustomerSurvey cs = new CustomerSurvey(Locale.US, rh.getSurveyTemplate("'179' = \"T2\""), rh);
        cs.setSurveyTemplateInstanceID("T2");
        cs.setPageInstanceID("P2");
        return QuestionDefaultHandler.insertQuestionDefaultValues(cs, pageHtml);
    }

    /** A local default and a local dynamic list whose qualifications take the template's name, which holds double quotes. */
    @Test
    public void localDefaultAndDynamicListFindTheRecordOfANameWithDoubleQuotes() throws Exception {
        ar.sql("INSERT INTO KS_SRV_SurveyTemplate (C179, C7, C700001000, C600000500, C700036000) VALUES ('T2', 1, 'Say \"Hi\"', 'HR', 'Kinetic Request')");
        ar.sql("INSERT INTO KS_SRV_ContentsElementHTML (C179, C700000800, C700001202, C700001211, C700002303) VALUES ('P2', 'T2', 0, 1, 'P2')");
        // $700001000$ is replaced by the template's 'Say "Hi"'. The quotes must still be escaped
        // in the qualification, or it would not match T2.
        String byName = "'700001000' = \"$700001000$\"";
        ar.sql("INSERT INTO KS_SRV_SurveyQuestion (C179, C700000850, C700002303, C700000002, C700005001, C700000856, C600000300, C600000310, C700000034)"
            + " VALUES ('Q3', 'T2', 'P2', 'Text', 'True', '', 'KS_SRV_SurveyTemplate', '600000500', ?)", byName);
        ar.sql("INSERT INTO KS_SRV_SurveyQuestion (C179, C700000850, C700002303, C700000002, C700001300, C700001330, C700001350, C700001360)"
            + " VALUES ('Q4', 'T2', 'P2', 'Dynamic List', 'KS_SRV_SurveyTemplate', ?, '179', '600000500')", byName);

        String html = defaultsOfPageTwo("<input type='text' id='SRVQSTN_Q3' name='Q3'/><select id='SRVQSTN_Q4' name='Q4'></select>");

        assertTrue("the local default: " + html, html.contains("value=\"HR\" name='Q3'"));
        // The list's value is the record's 179 field (T2) and its label is HR.
        assertTrue("the local list: " + html, html.contains("<option value='T2'>HR</option></select>"));
    }

    /** A date/time default is given in ISO 8601 for the time it names in GMT, whatever the server's time zone. */
    @Test
    public void dateTimeDefaultIsTheSameInstantOnAServerOutsideGmt() throws Exception {
        ar.sql("INSERT INTO KS_SRV_SurveyTemplate (C179, C7, C700001000, C600000500, C700036000) VALUES ('T2', 1, 'Dates', 'HR', 'Kinetic Request')");
        ar.sql("INSERT INTO KS_SRV_ContentsElementHTML (C179, C700000800, C700001202, C700001211, C700002303) VALUES ('P2', 'T2', 0, 1, 'P2')");
        ar.sql("INSERT INTO KS_SRV_SurveyQuestion (C179, C700000850, C700002303, C700000002, C700001832)"
            + " VALUES ('Q5', 'T2', 'P2', 'Date/Time', '2024-07-15 10:00:00')");
        // The default time zone is set for this JVM and restored in finally, so other tests keep
        // the server's zone.
        TimeZone serverZone = TimeZone.getDefault();
        String html;
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            html = defaultsOfPageTwo("<input type='text' id='SRVQSTN_Q5' name='Q5'/>");
        } finally {
            TimeZone.setDefault(serverZone);
        }

        // Berlin is GMT+2 in July. Reading the stored time in the server's zone would therefore
        // give 08:00 GMT, not 10:00.
        assertTrue(html, html.contains("value=\"2024-07-15T10:00:00+0000\" name='Q5'"));
    }

    /**
     * Two bridged defaults and two local defaults, each pair querying for the users Aa and BB:
     * queries whose key strings share a hash code, each with its own value.
     */
    @Test
    public void defaultsOfQueriesWhoseKeysShareAHashGetTheirOwnValues() throws Exception {
        KsrBridgePropertyManager.setContext(RemedyHandler.getDefaultHelperContext());
        ar.sql("INSERT INTO KS_SRV_SurveyTemplate (C179, C7, C700001000, C600000500, C700036000) VALUES ('T1', 1, 'Form', 'HR', 'Kinetic Request')");
        ar.sql("INSERT INTO KS_SRV_ContentsElementHTML (C179, C700000800, C700001202, C700001211, C700002303) VALUES ('P1', 'T1', 0, 1, 'P1')");
        // "Aa" and "BB" share a String hash code: 65*31+97 = 2112 = 66*31+66. Queries that differ
        // only in these two names therefore share a hash as well.
        ar.sql("INSERT INTO \"USER\" (C101, C102, C8) VALUES ('Aa', 'a', 'Ann Aa'), ('BB', 'b', 'Bob BB')");
        String bridged = "INSERT INTO KS_SRV_SurveyQuestion (C179, C700000850, C700002303, C700000002, C700005001, C710060709, C700000856)"
            + " VALUES (?, 'T1', 'P1', 'Text', 'True', 'Yes', '')";
        ar.sql(bridged, "Q1");
        ar.sql(bridged, "Q2");
        String resource = "INSERT INTO KS_RQT_BridgedResource (C179, C760000804, C760000800, C760000801, C760000200, C760000400, C760000802)"
            + " VALUES (?, 'T1', 'Dynamic Default', ?, 'User', ?, 'Short Description')";
        ar.sql(resource, "R1", "Q1", "'Login Name' = \"<%= parameter[\"Who\"] %>\"");
        ar.sql(resource, "R2", "Q2", "'Login Name' = \"<%= parameter[\"Who\"] %>\"");
        ar.sql("INSERT INTO KS_RQT_BridgedResourceParameter (C760000901, C760000500, C760000900) VALUES ('R1', 'Who', 'Aa'), ('R2', 'Who', 'BB')");
        String local = "INSERT INTO KS_SRV_SurveyQuestion (C179, C700000850, C700002303, C700000002, C700005001, C600000300, C600000310, C700000034)"
            + " VALUES (?, 'T1', 'P1', 'Text', 'True', 'User', '8', ?)";
        ar.sql(local, "Q3", "'101' = \"Aa\"");
        ar.sql(local, "Q4", "'101' = \"BB\"");

        RemedyHandler rh = new RemedyHandler(RemedyHandler.getDefaultHelperContext());
        CustomerSurvey cs = new CustomerSurvey(Locale.US, rh.getSurveyTemplate("'179' = \"T1\""), rh);
        cs.setSurveyTemplateInstanceID("T1");
        cs.setPageInstanceID("P1");
        String html = QuestionDefaultHandler.insertQuestionDefaultValues(cs, "<input type='text' id='SRVQSTN_Q1' name='Q1'/>"
            + "<input type='text' id='SRVQSTN_Q2' name='Q2'/><input type='text' id='SRVQSTN_Q3' name='Q3'/><input type='text' id='SRVQSTN_Q4' name='Q4'/>");

        // Each query pair must show its own user, so values must be told apart by the whole query,
        // not its hash.
        assertTrue("bridged: " + html, html.contains("value=\"Ann Aa\" name='Q1'") && html.contains("value=\"Bob BB\" name='Q2'"));
        assertTrue("local: " + html, html.contains("value=\"Ann Aa\" name='Q3'") && html.contains("value=\"Bob BB\" name='Q4'"));
    }
}
