package com.kd.ksr.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

import com.kd.ksr.beans.Answer;
import com.kd.ksr.beans.DatasetItem;
import com.kd.ksr.beans.Page;
import com.kd.ksr.beans.Template;
import com.kd.testing.ArServerTestSupport;

/** Templates, pages and answers put into the AR server stand-in by SQL, read through the caches. */
public class CachesFromStoreTest {
    @Rule
    public ArServerTestSupport ar = new ArServerTestSupport();

    private void template(String id, String category, String name) throws Exception {
        // The columns filled here are category (C600000500), name (C700001000) and modified time
        // (C6, in seconds). getModifiedDate reads the time back as MM/dd/yyyy HH:mm:ss.
        ar.sql("INSERT INTO KS_SRV_SurveyTemplate (C179, C7, C600000500, C700001000, C700036000, C6) VALUES (?, 1, ?, ?, ?, ?)",
                id, category, name, "Kinetic Survey", 1700000000L);
    }

    @Test
    public void templateByInstanceIdWithDateAndAttributesFromTheJoin() throws Exception {
        template("T1", "HR", "Intake");
        // The attribute type's name is what getAttributeValueByType looks up. The instance row
        // below ties the type to T1 and to the template form.
        ar.sql("INSERT INTO KS_ATT_AttributeType (C179, C710000001, C710000074) VALUES ('AT1', 'Character', 'Review JSP')");
        ar.sql("INSERT INTO KS_ATT_AttributeInstance (C710000012, C710000078, C710000011, C710000040, C7) "
                + "VALUES ('AT1', 'T1', 'KS_SRV_SurveyTemplate', 'review.jsp', 0)");

        Template t = TemplateCache.getTemplateByInstanceId("T1");

        assertEquals("Intake", t.getName());
        assertEquals("11/14/2023 22:13:20", t.getModifiedDate());
        assertEquals("review.jsp", t.getAttributeValueByType("Review JSP"));
        // An unknown instance id gives null rather than an exception.
        assertNull(TemplateCache.getTemplateByInstanceId("T9"));
    }

    @Test
    public void templateByCategoryAndName() throws Exception {
        template("T1", "HR", "Intake");
        // The same name is used in two categories, so the lookup has to match both category and
        // name.
        template("T2", "IT", "Intake");

        assertEquals("T2", TemplateCache.getTemplateByName("IT", "Intake").getInstanceId());
        assertNull(TemplateCache.getTemplateByName("IT", "Exit"));
    }

    @Test
    public void pagesInSortOrderWithTheirQuestionsAndDynamicText() throws Exception {
        template("T1", "HR", "Intake");
        String element = "INSERT INTO KS_SRV_ContentsElementHTML (C179, C700000800, C700001202, C700001211, C700002303, C700002307)"
                + " VALUES (?, 'T1', ?, ?, ?, ?)";
        // The pages are inserted out of order. With sort values 1, 2 and 10, the map must come
        // back as P1, P2, P10, which is numeric order; text order would put P10 before P2.
        ar.sql(element, "P10", 0, 10, "P10", "Confirmation");
        ar.sql(element, "P2", 0, 2, "P2", "Contents");
        ar.sql(element, "P1", 0, 1, "P1", "Contents");
        // D1 belongs to P1 and is the one dynamic text element P1 is expected to hold; it is not a
        // page of its own.
        ar.sql(element, "D1", 6, 3, "P1", null);
        ar.sql("INSERT INTO KS_SRV_SurveyQuestion (C179, C700000850, C700002303, C700000002) VALUES ('Q1', 'T1', 'P1', 'Text')");

        Map<String, Page> pages = PageCache.getTemplatePageMap("T1");

        assertEquals("[P1, P2, P10]", pages.keySet().toString());
        assertEquals(1, pages.get("P1").getPageQuestions().length);
        assertEquals(1, pages.get("P1").getDynamicTextElements().length);
        assertEquals(0, pages.get("P2").getPageQuestions().length);
    }

    /** The last page goes on to its application's default confirmation page, which this store does not hold. */
    @Test
    public void theNextPageAfterTheLastIsNullWithoutTheDefaultConfirmationPage() throws Exception {
        template("T1", "HR", "Intake");
        ar.sql("INSERT INTO KS_SRV_ContentsElementHTML (C179, C700000800, C700001202, C700001211, C700002303, C700002307)"
                + " VALUES ('P1', 'T1', 0, 1, 'P1', 'Contents')");

        // The only page is the last one. Its next page is the default confirmation page, which is
        // not stored, so the result is null.
        assertNull(PageCache.getNextPage(PageCache.getTemplatePageMap("T1"), "P1"));
    }

    /** A page's answers cached for a submission, then cached again without one of its questions. */
    @Test
    public void cachedPageAnswersPutAgainWithoutAQuestionLoseItsAnswer() throws Exception {
        AnswerCache.addPageQuestions("T1", "S1", "P1", new Answer[] {answer("Q1", "yes"), answer("Q2", "no")});

        // The second put replaces the page's whole answer set rather than merging into it, so Q2's
        // answer is gone.
        AnswerCache.addPageQuestions("T1", "S1", "P1", new Answer[] {answer("Q1", "maybe")});

        List<String> found = new ArrayList<String>();
        for (Answer a : AnswerCache.getAnswers("T1", "S1")) {
            found.add(a.getQuestionInstanceId() + " " + a.getFullAnswer());
        }
        assertEquals("[Q1 maybe]", found.toString());
    }

    private static Answer answer(String questionId, String value) {
        Answer answer = new Answer();
        answer.setQuestionInstanceId(questionId);
        answer.setPageInstanceId("P1");
        answer.setFullAnswer(value);
        return answer;
    }

    /**
     * A data set with no items gives none (a template without a data set is submitted); an item
     * saved after a lookup, with the modified time of the newest item that lookup fetched, comes
     * in with the next lookup; the items the first lookup gave, still being read, stay as they were.
     */
    @Test
    public void aDatasetItemSavedWithTheLastSeenModifiedTimeIsFetchedAndTheItemsBeingReadStay() throws Exception {
        // Cleared so that data sets cached by earlier tests do not satisfy the lookups below.
        DatasetCache.clear();
        assertEquals(0, DatasetCache.getDatasetItemMap("").size());
        String item = "INSERT INTO KS_SRV_DataSet (C700000829, C700000810, C700000811, C6) VALUES ('Default', ?, ?, 1700000000)";
        // Both items carry the same modified time. The second one still arrives on the next
        // lookup, so a lookup must fetch items modified at the last seen time, not only after it.
        ar.sql(item, "Attribute 1", "700001806");
        Map<String, DatasetItem> first = DatasetCache.getDatasetItemMap("Default");
        // The iterator is taken before the refresh. It must still work afterwards, and the first
        // map must keep its one item, so a refresh must not change a map already handed out.
        Iterator<String> reading = first.keySet().iterator();

        ar.sql(item, "Attribute 2", "700001807");

        assertEquals("[Attribute 1, Attribute 2]", DatasetCache.getDatasetItemMap("Default").keySet().toString());
        assertEquals("Attribute 1", reading.next());
        assertEquals(1, first.size());
    }

    @Test
    public void answersOfASubmissionThroughTheQuestionsAnswersJoin() throws Exception {
        String question = "INSERT INTO KS_SRV_SurveyQuestion (C179, C700000850, C700002303, C700000002, C700001123) VALUES (?, 'T1', 'P1', 'Text', ?)";
        // The last column is read back as the field map number, 1 for Q1.
        ar.sql(question, "Q1", 1);
        ar.sql(question, "Q2", 2);
        String answer = "INSERT INTO KS_SRV_SurveyAnswer (C179, C700001890, C700001850, C700002832) VALUES (?, ?, ?, ?)";
        ar.sql(answer, "A1", "Q1", "S1", "yes");
        // S2's answer must be left out; the join keeps only the answers of the asked submission.
        ar.sql(answer, "A2", "Q2", "S2", "no");

        List<String> found = new ArrayList<String>();
        for (Answer a : AnswerCache.getAnswers("T1", "S1")) {
            found.add(a.getQuestionInstanceId() + " " + a.getInstanceId() + " " + a.getFieldMapNumber() + " " + a.getFullAnswer());
        }

        assertEquals("[Q1 A1 1 yes]", found.toString());
    }
}
