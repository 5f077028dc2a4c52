package com.kd.kineticSurvey.migration;

import com.kd.testing.ArServerTestSupport;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.remedy.arsys.api.ArServer;

/**
 * The template the migration tests move, put into an AR server stand-in store with plain SQL as an
 * administrator would: category HR, template "Intake Form" (data set "Departments"), two pages, a
 * question on each, a branching option from page one to page two, two data set items, and a header
 * image (a KS_ACC_Attachment record of the template). Its records were created at {@link #CREATED}.
 */
final class TemplateRecords {
    static final String TEMPLATE_ID = "TPL00001";
    /**
     * One create time shared by every record put below.
     */
    static final long CREATED = 1000000000L;
    /**
     * The image mixes text with a zero byte, a high byte and a line break, so comparing its hex()
     * after a move shows whether the bytes came through unchanged.
     */
    static final byte[] HEADER_IMAGE = {'G', 'I', 'F', '8', '9', 'a', 0, 1, (byte) 0xff, '\r', '\n'};

    private TemplateRecords() {
    }

    /**
     * The category goes in first and the template names it by CAT00001. The template also names
     * the data set items put after it by "Departments".
     */
    static void put(File folder, String server) throws SQLException {
        sql(folder, server, "INSERT INTO KS_SRV_Category (C179, C3, C600000500, C700036000) VALUES ('CAT00001', ?, 'HR', 'Kinetic Survey')", CREATED);
        sql(folder, server, "INSERT INTO KS_SRV_SurveyTemplate (C179, C3, C7, C700001000, C600000500, C700036000, C700001923, C700000829)"
                + " VALUES (?, ?, 1, 'Intake Form', 'HR', 'Kinetic Survey', 'CAT00001', 'Departments')", TEMPLATE_ID, CREATED);
        // Page IDs come out as PAGE0001 and PAGE0002, and C700001211 holds the page number.
        // "PAGE000" + page keeps eight characters only while page is at most 9.
        for (int page = 1; page <= 2; page++) {
            sql(folder, server, "INSERT INTO KS_SRV_ContentsElementHTML (C179, C3, C700000800, C700001202, C1002, C700001211)"
                    + " VALUES (?, ?, ?, 0, ?, ?)", "PAGE000" + page, CREATED, TEMPLATE_ID, "Page " + page, page);
        }
        sql(folder, server, "INSERT INTO KS_SRV_SurveyQuestion (C179, C3, C700000850, C700002303, C700001833)"
                + " VALUES ('QST00001', ?, ?, 'PAGE0001', 'Your department?')", CREATED, TEMPLATE_ID);
        // The text holds <, > and &, so any step that writes it as markup has to escape it.
        sql(folder, server, "INSERT INTO KS_SRV_SurveyQuestion (C179, C3, C700000850, C700002303, C700001833)"
                + " VALUES ('QST00002', ?, ?, 'PAGE0002', 'Anything <else> & more?')", CREATED, TEMPLATE_ID);
        // The doubled quotes are SQL escapes, so the stored qualification reads 'QST00001' =
        // "Sales". The branch leads from PAGE0001 to PAGE0002.
        sql(folder, server, "INSERT INTO KS_SRV_PageBranchingOptions (C179, C3, C700000800, C700002303, C700002304, C700001690, C700001211)"
                + " VALUES ('BRANCH01', ?, ?, 'PAGE0001', 'PAGE0002', '''QST00001'' = \"Sales\"', 1)", CREATED, TEMPLATE_ID);
        sql(folder, server, "INSERT INTO KS_SRV_DataSet (C179, C3, C700000829, C700000810) VALUES ('DS000001', ?, 'Departments', 'Sales')", CREATED);
        sql(folder, server, "INSERT INTO KS_SRV_DataSet (C179, C3, C700000829, C700000810) VALUES ('DS000002', ?, 'Departments', 'Support')", CREATED);
        // The attachment belongs to the template by form name and TEMPLATE_ID. The image bytes are
        // bound as a parameter into the _DATA column.
        sql(folder, server, "INSERT INTO KS_ACC_Attachment (C179, C3, C600000300, C600000310, C700000085, C700004211, C700000001, C700000001_DATA)"
                + " VALUES ('ATT00001', ?, 'KS_SRV_SurveyTemplate', ?, 'Header Image', 'logo.gif', 'logo.gif', ?)", CREATED, TEMPLATE_ID, HEADER_IMAGE);
    }

    /** Runs an SQL statement with parameters on a server's store; answers the update count. */
    static int sql(File folder, String server, String statement, Object... params) throws SQLException {
        return ArServerTestSupport.sqlOn(folder, server, statement, params);
    }

    /** The first column of a query's rows, as text ("null" for NULL; bytes as their hex digits). */
    static List<String> column(File folder, String server, String query) throws SQLException {
        List<String> values = new ArrayList<String>();
        try (Connection c = DriverManager.getConnection(ArServer.jdbcUrl(folder, server), "sa", "");
             PreparedStatement ps = c.prepareStatement(query);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                values.add(String.valueOf(rs.getString(1)));
            }
        }
        return values;
    }

    /**
     * "%02x" on a byte gives two digits even when the byte is negative, so (byte) 0xff gives "ff".
     * An empty array gives "".
     */
    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
