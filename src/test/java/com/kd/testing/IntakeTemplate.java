package com.kd.testing;

/**
 * The end-user flow's template, put into a stand-in store by SQL as an administrator would
 * (README: "Putting records into the stand-in with SQL"):
 * <ul>
 * <li>template {@link #TEMPLATE} "Intake" in category "HR", Active, anonymous use allowed, data
 * set "Default" (one item), of the given application;</li>
 * <li>content pages {@link #PAGE1} and {@link #PAGE2} and confirmation page {@link #PAGE3}, each
 * page's HTML holding its questions' fields and its submit button;</li>
 * <li>on page 1: {@link #COLOUR}, a required radio-button list (Red, Green; default Green),
 * {@link #ZIP}, a text question with the pattern [0-9]{5}, {@link #COMMENT}, a text question
 * mapped to result field 1 (default "About " and the template name); on page 2:
 * {@link #COMMENT_AGAIN}, a required text question whose default is the answer to {@link #COMMENT},
 * dynamic text {@link #STARTED}: the submission's start time (3, Create Date), and dynamic text
 * {@link #COMMENT_SHOWN}: the answer to {@link #COMMENT} (its source written "Answer");</li>
 * <li>a branching option on page 1: to page 3 when {@link #COMMENT} is answered "skip".</li>
 * </ul>
 * Use with either support: {@code IntakeTemplate.insert(ar::sql, IntakeTemplate.SURVEY)}.
 */
public class IntakeTemplate {
    public static final String SURVEY = "Kinetic Survey";
    public static final String REQUEST = "Kinetic Request";

    public static final String TEMPLATE = "KSDEMO-T1";
    public static final String PAGE1 = "KSDEMO-P1";
    public static final String PAGE2 = "KSDEMO-P2";
    public static final String PAGE3 = "KSDEMO-P3";
    public static final String COLOUR = "KSDEMO-Q1";
    public static final String ZIP = "KSDEMO-Q2";
    public static final String COMMENT = "KSDEMO-Q3";
    public static final String COMMENT_AGAIN = "KSDEMO-Q4";
    public static final String STARTED = "KSDEMO-D1";
    public static final String COMMENT_SHOWN = "KSDEMO-D2";

    public static final String COLOUR_MESSAGE = "Please choose a colour.";
    public static final String ZIP_MESSAGE = "The zip code has five digits.";
    public static final String COMMENT_AGAIN_MESSAGE = "Please give your comment again.";

    /** An SQL statement with parameters, run on a store (ArServerTestSupport.sql, WebAppTestSupport.sql). */
    public interface Sql {
        int run(String statement, Object... params) throws Exception;
    }

    /** Puts the template of the given application (700036000) into the store. */
    public static void insert(Sql sql, String application) throws Exception {
        insertTemplateOnly(sql, TEMPLATE, application);
        sql.run("INSERT INTO KS_SRV_DataSet (C700000829, C700000810, C700000811) VALUES ('Default', 'Attribute 1', '700001806')");
        String page = "INSERT INTO KS_SRV_ContentsElementHTML (C179, C700000800, C700001202, C700001211, C700002303, C700002307,"
                + " C700001203, C1002, C700001053, C700001690) VALUES (?, ?, 0, ?, ?, ?, ?, ?, 'div { margin: 4px; }', ?)";
        sql.run(page, PAGE1, TEMPLATE, 1, PAGE1, "Contents", "About you", "About you",
                "<div>Colour: " + field("radio", COLOUR, "value='Red'") + "Red " + field("radio", COLOUR, "value='Green'") + "Green</div>"
                + "<div>Zip: " + field("text", ZIP, "size='5'") + "</div>"
                + "<div>Comment: " + field("text", COMMENT, "size='20'") + "</div>"
                + "<div><input type='submit' value='Next'></div>");
        sql.run(page, PAGE2, TEMPLATE, 2, PAGE2, "Contents", "More", "More",
                "<div>Your comment again: " + field("text", COMMENT_AGAIN, "size='20'") + "</div>"
                + "<div id='DYNAMIC_TEXT_" + STARTED + "'><FLD>Started;3;BASE</FLD></div>"
                + "<div id='DYNAMIC_TEXT_" + COMMENT_SHOWN + "'><FLD>Comment;" + COMMENT + ";Answer</FLD></div>"
                + "<div><input type='submit' value='Submit'></div>");
        sql.run(page, PAGE3, TEMPLATE, 3, PAGE3, "Confirmation", "Thanks", "Thanks", "<div>Thank you.</div>");
        sql.run("INSERT INTO KS_SRV_ContentsElementHTML (C179, C700000800, C700001202, C700001211, C700002303, C700001048)"
                + " VALUES (?, ?, 6, 4, ?, '<FLD>Started;3;BASE</FLD>')", STARTED, TEMPLATE, PAGE2);
        sql.run("INSERT INTO KS_SRV_ContentsElementHTML (C179, C700000800, C700001202, C700001211, C700002303, C700001048)"
                + " VALUES (?, ?, 6, 5, ?, ?)", COMMENT_SHOWN, TEMPLATE, PAGE2, "<FLD>Comment;" + COMMENT + ";Answer</FLD>");
        String question = "INSERT INTO KS_SRV_SurveyQuestion (C179, C700000850, C700002303, C700001833, C700000002,"
                + " C700005010, C700000855, C700001177, C700001179, C700008001, C700001190, C700001123, C700001832)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        sql.run(question, COLOUR, TEMPLATE, PAGE1, "Colour", "List", "Radio Button", COLOUR, "True", COLOUR_MESSAGE, null, null, null, "Green");
        sql.run(question, ZIP, TEMPLATE, PAGE1, "Zip", "Text", null, null, null, null, "[0-9]{5}", ZIP_MESSAGE, null, null);
        sql.run(question, COMMENT, TEMPLATE, PAGE1, "Comment", "Text", null, null, null, null, null, null, 1,
                "About <FLD>Name;700001000;BASE</FLD>");
        sql.run(question, COMMENT_AGAIN, TEMPLATE, PAGE2, "Comment again", "Text", null, null, "True", COMMENT_AGAIN_MESSAGE, null, null, null,
                "<FLD>Comment;" + COMMENT + ";ANSWER</FLD>");
        sql.run("INSERT INTO KS_SRV_PageBranchingOptions (C700000800, C700001211, C700002303, C700002304, C700001690, C700072018)"
                + " VALUES (?, 1, ?, ?, '''700004001'' = \"skip\"', 'Conditional')", TEMPLATE, PAGE1, PAGE3);
        sql.run("INSERT INTO KS_SRV_WebUserMessage (C7, C700002315, C700002319) VALUES (0, 'Generic Error', 'Something went wrong.')");
    }

    /** Only a template record (no pages), under another instance id: enough up to the licence check. */
    public static void insertTemplateOnly(Sql sql, String templateId, String application) throws Exception {
        sql.run("INSERT INTO KS_SRV_SurveyTemplate (C179, C7, C700001000, C600000500, C700036000, C700002486, C700000829)"
                + " VALUES (?, 1, 'Intake', 'HR', ?, 0, 'Default')", templateId, application);
    }

    /** A question's field as the page HTML holds it: type first, then id and name (QuestionDefaultHandler). */
    private static String field(String type, String questionId, String more) {
        return "<input type='" + type + "' id='SRVQSTN_" + questionId + "' name='SRVQSTN_" + questionId + "' " + more + ">";
    }
}
