package com.kd.ksr.bridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.kd.arsHelpers.HelperContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.testing.ArServerTestSupport;
import com.kineticdata.bridges.BridgeConnectorException;
import com.kineticdata.bridges.beans.ModelMapping;

/**
 * The connector's rules: the form's application parameters added to every request and the
 * application tags in the parameters translated; validate's refusals.
 */
public class KsrBridgeConnectorTest {
    private static final String QUALIFICATION = "'Login Name' = \"<%= parameter[\"Who\"] %>\"";

    @Rule
    public ArServerTestSupport ar = new ArServerTestSupport();

    private HelperContext alice;

    @Before
    public void formsAndUser() throws Exception {
        // Set before any connector is built, since every connector below depends on the property
        // manager having a context.
        KsrBridgePropertyManager.setContext(RemedyHandler.getDefaultHelperContext());
        String template = "INSERT INTO KS_SRV_SurveyTemplate (C179, C700001000, C600000500, C700001923, C700003001) VALUES (?, ?, 'HR', 'C1', ?)";
        // T1 needs no authentication and T2 requires it. Both are in catalog C1, named HR, which
        // the request below reports as catalogId and catalogName.
        ar.sql(template, "T1", "Open", null);
        ar.sql(template, "T2", "Private", "Require Authentication");
        String resource = "INSERT INTO KS_RQT_BridgedResource (C760000804, C760000200, C760000400) VALUES (?, 'User', ?)";
        // Both forms expose the same model and qualification, so only the form's own rules decide
        // what is refused.
        ar.sql(resource, "T1", QUALIFICATION);
        ar.sql(resource, "T2", QUALIFICATION);
        ar.sql("INSERT INTO \"USER\" (C101, C102) VALUES ('alice', 'a')");
        alice = new HelperContext("alice", "a", ArServerTestSupport.SERVER, 0, 0);
        alice.login();
    }

    private static Map<String,String> who(String value) {
        return new LinkedHashMap<String,String>(Collections.singletonMap("Who", value));
    }

    @Test
    public void applicationParametersAreAddedAndApplicationTagsTranslated() throws Exception {
        KsrBridgeConnector connector = new KsrBridgeConnector(alice, "T1");
        Map<String,String> parameters = who("<%= application[\"formName\"] %>/<%=application[\"username\"]%>");

        // buildRequest is called directly so the parameters can be checked as they would be sent,
        // without running a search.
        Map<String,String> sent = connector.buildRequest("search", new ModelMapping("User"), QUALIFICATION,
            parameters, new LinkedHashMap<String,String>(), null).getParameters();

        // Who comes first with both tags translated ("Open/alice"); the application entries follow
        // in the order this string fixes.
        assertEquals("{Who=Open/alice, application[catalogId]=C1, application[catalogName]=HR, application[formId]=T1,"
            + " application[formName]=Open, application[name]=Kinetic Request, application[username]=alice}", sent.toString());
        // The caller's one-entry map must come back unchanged, so the added application entries go
        // into a copy.
        assertEquals("the caller's parameters are left as they were", 1, parameters.size());
        assertEquals("the translated parameter fills the qualification", "{\"count\":1}",
            connector.count("User", QUALIFICATION, who("<%= application[\"username\"] %>"), null).toJsonObject().toString());
    }

    @Test
    public void anApplicationTagWithoutValueFailsTheRequest() throws Exception {
        try {
            // Without a helper context, the username tag has no value. The request then fails with
            // a plain RuntimeException, not a BridgeConnectorException.
            new KsrBridgeConnector(null, "T1").count("User", QUALIFICATION, who("<%= application[\"username\"] %>"), null);
            fail("a request without a user translated the username tag");
        } catch (RuntimeException e) {
            assertEquals("Unable to retrieve the field value for the 'username' application field.", e.getMessage());
        }
    }

    @Test
    public void validateRefusesAMissingFormAnUnknownUserAndAnUnexposedModel() throws Exception {
        // T9 was never inserted.
        assertRefused(new KsrBridgeConnector(null, "T9"), "User", "The specified Kinetic Form does not exist: T9");
        try {
            // T2 requires authentication, so a connector with no user is refused before any search
            // runs.
            new KsrBridgeConnector(null, "T2").count("User", QUALIFICATION, who("bob"), null);
            fail("a form that requires authentication was read without a user");
        } catch (BridgeConnectorUnauthorizedException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Access denied.  Authentication is required"));
        }
        assertEquals("{\"count\":1}", new KsrBridgeConnector(alice, "T2").count("User", QUALIFICATION, who("alice"), null)
            .toJsonObject().toString());
        // Even for a logged-in user, a model the form has not exposed is refused, and the message
        // repeats the qualification.
        assertRefused(new KsrBridgeConnector(alice, "T2"), "KS_SRV_SurveyTemplate", "Access denied.  The '" + QUALIFICATION
            + "' qualification for the 'KS_SRV_SurveyTemplate' model has not been exposed as a bridge resource for the current form.");
    }

    private static void assertRefused(KsrBridgeConnector connector, String model, String message) throws Exception {
        try {
            connector.count(model, QUALIFICATION, who("alice"), null);
            fail("refused: " + message);
        } catch (BridgeConnectorException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
