package com.kd.kineticSurvey.impl;

import static com.kd.testing.IntakeTemplate.PAGE1;
import static com.kd.testing.IntakeTemplate.PAGE2;
import static com.kd.testing.IntakeTemplate.PAGE3;
import static com.kd.testing.IntakeTemplate.TEMPLATE;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.kd.testing.ArServerTestSupport;
import com.kd.testing.IntakeTemplate;

/**
 * The page after a submitted page (RemedyHandler.getNextPage): the next by sort order, or the page
 * of the first branching option whose condition holds for the submission's answers (evaluated
 * through KS_SRV_PageBranchingEvaluation).
 */
public class NextPageTest {
    @Rule
    public ArServerTestSupport ar = new ArServerTestSupport();

    private RemedyHandler remedyHandler;

    @Before
    public void template() throws Exception {
        // The page tests below depend on the template's branching options from IntakeTemplate,
        // which is inserted fresh for every test.
        IntakeTemplate.insert(ar::sql, IntakeTemplate.SURVEY);
        remedyHandler = new RemedyHandler(RemedyHandler.getDefaultHelperContext());
    }

    private void comment(String submission, String answer) throws Exception {
        ar.sql("INSERT INTO KS_SRV_SurveyAnswer (C700001890, C700001850, C700002832) VALUES (?, ?, ?)",
               IntakeTemplate.COMMENT, submission, answer);
    }

    private String nextPage(String page, String submission) throws Exception {
        return remedyHandler.getNextPage(TEMPLATE, page, submission, null, true).getPageInstanceID();
    }

    @Test
    public void nextPageBySortOrder() throws Exception {
        // "hello" makes no branching condition hold, so each next page follows sort order.
        comment("S1", "hello");

        assertEquals(PAGE2, nextPage(PAGE1, "S1"));
        assertEquals(PAGE3, nextPage(PAGE2, "S1"));
    }

    @Test
    public void nextPageByTheBranchWhoseConditionHolds() throws Exception {
        // "skip" is the answer the template's branching condition from PAGE1 looks for, so PAGE2
        // is passed over.
        comment("S1", "skip");

        assertEquals(PAGE3, nextPage(PAGE1, "S1"));
    }

    /** An answer with a dollar sign and a backslash is compared as it is written. */
    @Test
    public void nextPageByTheBranchWhoseConditionHoldsForAnAnswerWithADollarSign() throws Exception {
        // This rewrites the condition on every branching option. In the Java literal "\\" is one
        // backslash, so the stored condition reads '700004001' = "$5 at C:\shop", and the answer
        // must match it character for character.
        ar.sql("UPDATE KS_SRV_PageBranchingOptions SET C700001690 = ?", "'700004001' = \"$5 at C:\\shop\"");
        comment("S1", "$5 at C:\\shop");

        assertEquals(PAGE3, nextPage(PAGE1, "S1"));
    }
}
