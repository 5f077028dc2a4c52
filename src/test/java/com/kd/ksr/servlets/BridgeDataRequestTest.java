package com.kd.ksr.servlets;

import static org.junit.Assert.assertEquals;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.kd.testing.WebAppTestSupport;
import com.remedy.arsys.api.ArServer;

/**
 * Bridge data request: a custom search for a form (template) whose bridged resource exposes the
 * model and qualification answers the AR form's records as JSON, through the application running
 * in Jetty.
 */
public class BridgeDataRequestTest {

    private static WebAppTestSupport app;

    @BeforeClass
    public static void startApplication() throws Exception {
        app = WebAppTestSupport.start();
    }

    @AfterClass
    public static void stopApplication() throws Exception {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void customSearchAnswersTheRecordsAsJson() throws Exception {
        String qualification = "'Login Name' LIKE \"<%= parameter[\"Prefix\"] %>%\"";
        // Rows are inserted through JDBC into the same database the running application reads.
        try (Connection c = DriverManager.getConnection(ArServer.jdbcUrl(app.getStandinDir(), WebAppTestSupport.SERVER_NAME), "sa", "");
             Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO KS_SRV_SurveyTemplate (C179, C700001000, C600000500) VALUES ('T1', 'Form', 'HR')");
            s.executeUpdate("INSERT INTO \"USER\" (C101, C102, C8) VALUES ('alice', 'a', 'Alice Adams'), ('albert', 'b', 'Albert Ames'), ('bob', 'c', 'Bob Brown')");
            s.executeUpdate("INSERT INTO KS_RQT_BridgedResource (C760000804, C760000200, C760000400, C760000800)"
                + " VALUES ('T1', 'User', '" + qualification.replace("'", "''") + "', 'Custom')");
        }

        // The request parameter named parameter["Prefix"] fills the tag, so "al" turns the
        // qualification into LIKE "al%". That matches albert and alice but not bob.
        WebAppTestSupport.Response response = app.get("BridgeDataRequest?formId=T1&source=Custom&action=search&model=User"
            + "&qualification=" + URLEncoder.encode(qualification, "UTF-8")
            + "&attributes=" + URLEncoder.encode("Login Name,Short Description", "UTF-8")
            + "&" + URLEncoder.encode("parameter[\"Prefix\"]", "UTF-8") + "=al");

        assertEquals(200, response.status);
        // The expected string fixes the order of the records, and the attributes are echoed in the
        // order they were requested.
        assertEquals("{\"responseCode\":200,\"responseMessage\":\"OK\",\"data\":{\"records\":["
            + "{\"Login Name\":\"albert\",\"Short Description\":\"Albert Ames\"},"
            + "{\"Login Name\":\"alice\",\"Short Description\":\"Alice Adams\"}],"
            + "\"attributes\":[\"Login Name\",\"Short Description\"]}}", response.body);
    }
}
