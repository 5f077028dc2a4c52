package com.kd.kineticSurvey.beans;

import static com.kd.testing.IntakeTemplate.COLOUR_MESSAGE;
import static com.kd.testing.IntakeTemplate.ZIP_MESSAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.ksr.cache.TemplateCache;
import com.kd.testing.ArServerTestSupport;
import com.kd.testing.IntakeTemplate;

/**
 * SubmitPage's check of page 1's answers (CustomerSurvey.validateAnswers): a required list must
 * be answered, an answer must match its question's pattern, and each failure adds that question's
 * message.
 */
public class AnswerValidationTest {
    @Rule
    public ArServerTestSupport ar = new ArServerTestSupport();

    private CustomerSurvey survey;

    @Before
    public void template() throws Exception {
        // page 1 of the template has the colour list, the zip code and the comment used below.
        IntakeTemplate.insert(ar::sql, IntakeTemplate.SURVEY);
        survey = new CustomerSurvey(Locale.US, TemplateCache.getTemplateByInstanceId(IntakeTemplate.TEMPLATE).getEntry(),
                                    new RemedyHandler(RemedyHandler.getDefaultHelperContext()));
        survey.loadSurveyInfo();
    }

    /** The answers as SubmitPage passes them on: each SRVQSTN_ parameter and its value, then "<#NEXT#>". */
    private boolean validate(String colour, String zip) throws Exception {
        // Each answer, the last one included, ends with "<#NEXT#>".
        String answers = "SRVQSTN_" + IntakeTemplate.COLOUR + "=" + colour + "<#NEXT#>"
                + "SRVQSTN_" + IntakeTemplate.ZIP + "=" + zip + "<#NEXT#>"
                + "SRVQSTN_" + IntakeTemplate.COMMENT + "=a comment<#NEXT#>";
        return survey.validateAnswers(answers, IntakeTemplate.PAGE1);
    }

    @Test
    public void answersThatKeepTheRulesPass() throws Exception {
        assertTrue(validate("Red", "12345"));
        // An empty answer to a question that is not required is not checked against its pattern.
        assertTrue("the zip code is not required", validate("Green", ""));
        // After a pass the error message is "", not null.
        assertEquals("", survey.getErrorMessage());
    }

    @Test
    public void anUnansweredRequiredListFailsWithItsMessage() throws Exception {
        assertFalse(validate("", "12345"));
        // "\\n" is a backslash followed by n, not a newline. Each failing question's message ends
        // with those two characters.
        assertEquals(COLOUR_MESSAGE + "\\n", survey.getErrorMessage());
    }

    @Test
    public void anAnswerThatBreaksThePatternFailsWithItsMessage() throws Exception {
        assertFalse(validate("Red", "12a45"));
        assertEquals(ZIP_MESSAGE + "\\n", survey.getErrorMessage());
    }
}
