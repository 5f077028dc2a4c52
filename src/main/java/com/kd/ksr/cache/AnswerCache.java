package com.kd.ksr.cache;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.ksr.beans.Answer;
import com.kd.ksr.cache.beans.SubmissionAnswers;
import com.kd.ksr.cache.beans.SubmissionPageAnswers;
import com.kd.ksr.caching.Cache;
import com.kd.ksr.profiling.Profiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Process-wide cache, keyed by submission id, of answers that have been added but not yet saved.
 * Reads merge these cached answers with the saved ones.
 */
public class AnswerCache extends Cache {

    private static Logger logger = SurveyLogger.getLogger();

    /**
     * A static map, so cached answers are shared by all callers and survive until removed or
     * cleared.
     */
    private static ConcurrentHashMap<String, SubmissionAnswers> submissionAnswersMap =
            new ConcurrentHashMap<String, SubmissionAnswers>();

    private AnswerCache() { }

    private static String quoteValue(String value) {
        return value == null ? null : value.replace("\"", "\"\"");
    }

    /**
     * Counts cached pages across all submissions, not single answers.
     */
    public static int getCount() {
        int count = 0;

        for (SubmissionAnswers submission : submissionAnswersMap.values()) {
            count += submission.getPageMap().size();
        }

        return count;
    }

    /**
     * Clears the contents of the cache.
     */
    public static void clear() {
        if (logger.isTraceEnabled()) {
            logger.trace("AnswerCache: Clearing AnswerCache...");
        }
        submissionAnswersMap.clear();
    }

    /**
     * Returns the submission answer entry.
     * @param submissionId The submission id.
     * @return The proper SubmissionAnswers entry.
     */
    private static SubmissionAnswers getMappedSubmissionAnswers(
            String templateInstanceId, String submissionId) {
        // Fetches the entry or atomically creates it. When two threads race, putIfAbsent makes
        // sure both end up with the same instance, so they also lock the same object.
        SubmissionAnswers submissionAnswers = submissionAnswersMap.get(submissionId);
        if (submissionAnswers == null) {
            // Create a new SubmissionAnswers object
            submissionAnswers = new SubmissionAnswers(templateInstanceId, submissionId);

            // Add the SubmissionAnswers into the cache
            SubmissionAnswers existingSubmission = submissionAnswersMap.putIfAbsent(
                submissionId, submissionAnswers);

            // If there already was an object in the cache,
            // use it, else use the modified version.
            if (existingSubmission != null) {
                submissionAnswers = existingSubmission;
            }
        }
        return submissionAnswers;
    }

    /**
     * Adds the given questions to the cache for retrieval by getAnswers before the actual answers
     * have been submitted.
     * @param submissionId The submission id.
     * @param pageInstanceId The page id.
     * @param answers The list of answers to add.
     */
    public static void addPageQuestions(String templateInstanceId, String submissionId,
                                        String pageInstanceId, List<Answer> answers) {
        // Convert list of answer into an array and call addPageQuestions(Answer[]).
        addPageQuestions(templateInstanceId, submissionId, pageInstanceId,
            answers.toArray(new Answer[answers.size()]));
    }

    /**
     * Adds the given answers to the cache for retrieval by getAnswers before the actual answers
     * have been submitted.
     * @param submissionId The submission id.
     * @param pageInstanceId The page id.
     * @param answers The array of answers to add.
     */
    public static void addPageQuestions(String templateInstanceId, String submissionId,
            String pageInstanceId, Answer[] answers) {
        if (logger.isTraceEnabled()) {
            logger.trace("AnswerCache: Adding questions for page " + pageInstanceId
                    + " to the AnswerCache...");
        }
        // Retrieve the SubmissionAnswers to be updated
        SubmissionAnswers submissionAnswers = getMappedSubmissionAnswers(
            templateInstanceId, submissionId);

        // Synchronize on the SubmissionAnswers
        synchronized (submissionAnswers) {
            // Add the given answer array to the corresponding page
            submissionAnswers.setPageAnswers(pageInstanceId, answers);

            // Put the modified SubmissionAnswers back into the cache
            // (this shouldn't be necessary.)
            if (submissionAnswersMap.get(submissionId) != submissionAnswers) {
                // getMappedSubmissionAnswers has already put the entry in the map, so this only
                // runs if removePageQuestions dropped it in between: the answers go to the entry
                // the map holds now (another thread may have made it), or to a new one.
                addPageQuestions(templateInstanceId, submissionId, pageInstanceId, answers);
            }
        }
    }

    /**
     * Removes the cached answers of the given page, thereby flushing them.
     * @param submissionId The submission id.
     * @param pageInstanceId The page id.
     */
    public static void removePageQuestions(String templateInstanceId, String submissionId, String pageInstanceId) {
        if (logger.isTraceEnabled()) {
            logger.trace("AnswerCache: Removing questions for page " + pageInstanceId
                    + " from AnswerCache...");
        }
        // Retrieve the SubmissionAnswers to be updated
        SubmissionAnswers submissionAnswers = getMappedSubmissionAnswers(
            templateInstanceId, submissionId);

        // Synchronize on the SubmissionAnswers
        synchronized (submissionAnswers) {
            // Remove the answers of the corresponding page
            submissionAnswers.removePageAnswers(pageInstanceId);

            // If all pages for this submission are empty, then
            // get rid of the submission.
            if (submissionAnswers.getAnswers().length == 0) {
                // Only this instance is removed, not one another thread has put there since; a
                // thread still holding this one puts its answers back (addPageQuestions).
                submissionAnswersMap.remove(submissionId, submissionAnswers);
            }

            // Else quit.  Changing the object in the cache isn't necessary.
        }
    }

    /**
     * Returns the list of SubmissionAnswers objects that are present in the cache.
     * @return A list of all SubmissionAnswers objects (those that contain answers);
     */
    public static List<SubmissionAnswers> getSubmissionAnswers() {
        // Returns a snapshot copy, so callers can change the list without touching the cache. The
        // objects inside are still the live cached ones.
        ArrayList<SubmissionAnswers> retList = new ArrayList<SubmissionAnswers>();

        // Add all SubmissionAnswers objects to the list
        retList.addAll(submissionAnswersMap.values());

        return retList;
    }

    /**
     * Returns the saved answers for one page with that page's cached answers added after them.
     * Returns null when submissionId is null.
     */
    public static SubmissionPageAnswers getSubmissionPageAnswers(
            String templateInstanceId, String submissionId, String pageId) throws Exception {

        if (logger.isTraceEnabled()) {
            logger.trace("AnswerCache#getSubmissionPageAnswers: submissionId: " + submissionId
                    + "  - pageId: " + pageId + "...");
        }

        SubmissionPageAnswers result = null;

        if (submissionId != null) {
            result = new SubmissionPageAnswers(templateInstanceId, submissionId, pageId);
            Answer[] cachedAnswers = new Answer[0];

            // Retrieve answers from the Cache
            SubmissionAnswers cachedSubmissionAnswers = submissionAnswersMap.get(submissionId);
            if (cachedSubmissionAnswers != null) {
                // Synchronize on the cached submission's object
                synchronized (cachedSubmissionAnswers) {
                    // Since we just need the answers, the list of questions can be ignored
                    SubmissionPageAnswers page = cachedSubmissionAnswers.getPage(pageId);
                    if (page != null) {
                        cachedAnswers = page.getAnswers();
                    }
                }
            }
            if (logger.isTraceEnabled()) {
                logger.trace("AnswerCache#getSubmissionPageAnswers: retrieved "
                        + cachedAnswers.length + " cached answers for submission "
                        + submissionId + " - page " + pageId);
            }

            // Retrieve the answers from the datasource
            Answer[] submittedAnswers = AnswerCache.retrieveAnswersByPageId(templateInstanceId,
                    submissionId, pageId);
            if (logger.isTraceEnabled()) {
                logger.trace("AnswerCache#getSubmissionPageAnswers: retrieved "
                        + submittedAnswers.length
                        + " submitted answers for submission "
                        + submissionId + " - page " + pageId);
            }

            // Set the answers list to what was retrieved from the datasource
            result.setAnswers(submittedAnswers);

            // Add all cached answers
            if (cachedAnswers.length > 0) {
                result.addAnswers(cachedAnswers);
            }
        }

        return result;
    }

    /**
     * Returns the answers belonging to the given submission id,
     * combining the submitted answers with the cached ones.
     * @param submissionId The id of the parent submission.
     * @return The list of Answer objects.
     * @throws Exception
     */
    public static List<Answer> getAnswers(String templateId, String submissionId) throws Exception {
        if (logger.isTraceEnabled()) {
            logger.trace("AnswerCache#getAnswers: submissionId: " + submissionId + "...");
        }

        // The list returned by Arrays.asList is fixed-size, so callers cannot add or remove
        // answers.
        SubmissionAnswers submissionAnswers = getSubmissionAnswers(templateId, submissionId);
        Answer[] answerArray = submissionAnswers.getAnswers();

        return Arrays.asList(answerArray);
    }

    /**
     * Returns a particular submission's answers, combining the answers
     * retrieved from the datasource with the cached ones.
     * @param submissionId The id of the answer list to retrieve.
     * @return The corresponding SubmissionAnswers object.
     * @throws Exception
     */
    public static SubmissionAnswers getSubmissionAnswers(String templateInstanceId,
        String submissionId) throws Exception {
        // Like getSubmissionPageAnswers but across all pages. A null submissionId skips the cache
        // and gives an empty answer set rather than null.
        Profiler.start("AnswerCache.getSubmissionAnswers");
        if (logger.isTraceEnabled()) {
            logger.trace("AnswerCache#getSubmissionAnswers: submissionId: "
                    + submissionId + "...");
        }

        SubmissionAnswers result = new SubmissionAnswers(templateInstanceId, submissionId);
        Answer[] cachedAnswers = new Answer[0];
        SubmissionAnswers cachedSubmissionAnswers = null;

        if (submissionId != null) {
            //Retrieve answers from the Cache
            cachedSubmissionAnswers = submissionAnswersMap.get(submissionId);
        }   
        if (cachedSubmissionAnswers != null) {
            // Synchronize on the cached submission's object
            synchronized (cachedSubmissionAnswers) {
                cachedAnswers = cachedSubmissionAnswers.getAnswers();
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace("AnswerCache#getSubmissionAnswers: retrieved "
                    + cachedAnswers.length + " cached answers for submission "
                    + submissionId);
        }

        // Retrieve the answers from the datasource
        Answer[] submittedAnswers = AnswerCache.retrieveAnswersBySubmissionId(
                templateInstanceId, submissionId);

        // Set the answers list to what was retrieved from the datasource
        result.setAnswers(submittedAnswers);

        if (logger.isTraceEnabled()) {
            logger.trace("AnswerCache#getSubmissionAnswers: retrieved "
                    + submittedAnswers.length
                    + " submitted answers for submission " + submissionId);
        }

        // Add all cached answers
        if (cachedAnswers.length > 0) {
            result.addAnswers(cachedAnswers);
        }

        // Profiler.stop is skipped if the retrieval above throws.
        Profiler.stop("AnswerCache.getSubmissionAnswers");

        return result;
    }

    /**
     * Retrieves the answers of a single submission from the datasource, returning the result.
     * @param submissionId The id of the submission to retrieve.
     * @return The answers of the submission.
     * @throws Exception
     */
    private static Answer[] retrieveAnswersBySubmissionId(String templateInstanceId, String submissionId)
            throws Exception {
        if (logger.isTraceEnabled()) {
            logger.trace("AnswerCache: Retrieving submission " + submissionId + "...");
        }

        Answer[] result = null;

        // A null submission id returns an empty array without querying.
        if (submissionId == null) {
            result = new Answer[0];
            return result;
        }

        // Query for the entry
        // Qualification: 700000850 = templateInstanceId AND 700001850 = submissionId
        // Query for correct entry
        ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());

        Profiler.start("AnswerCache.retrieveAnswersBySubmissionId");
        // Field 700000850 holds the template instance id and 700001850 the submission id, both in
        // quoted-literal form.
        String qualification = "'700000850' = \"" + quoteValue(templateInstanceId) + "\""
            + "  AND '700001850' = \"" + quoteValue(submissionId) + "\"";
        SimpleEntry[] answerEntries = helper.getSimpleEntryList(
            Answer.FORM_NAME, qualification, Answer.FIELD_IDS);
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder().append("Retrieved ").append(answerEntries.length)
                .append(" ").append(Answer.FORM_NAME).append(" using: ")
                .append(qualification).toString());
        }
        Profiler.stop("AnswerCache.retrieveAnswersBySubmissionId");

        // Allocate an answer array of the correct size
        result = new Answer[answerEntries.length];

        // Copy the answers into the answer array
        for (int i = 0; i < answerEntries.length; i++) {
            result[i] = new Answer(answerEntries[i]);
        }

        return result;
    }

    /**
     * Retrieves the answers of a single submission page from the datasource, returning the result.
     * @param submissionId The id of the submission to retrieve.
     * @param pageInstanceId The id of the page to retrieve.
     * @return The answers of the submission page.
     * @throws Exception
     */
    private static Answer[] retrieveAnswersByPageId(String templateInstanceId, String submissionId,
            String pageInstanceId) throws Exception {
        // Unlike retrieveAnswersBySubmissionId there is no null guard here, so a null id goes into
        // the query as the text null.
        if (logger.isTraceEnabled()) {
            logger.trace("AnswerCache: Retrieving submission " + submissionId + "...");
        }

        Answer[] result = null;

        // Query for the entry
        // Qualification: 700000850 = templateInstanceId AND 
        //  700001850 = submissionId AND 700002303 = pageInstanceId
        // Query for correct entry
        ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());

        Profiler.start("AnswerCache.retrieveAnswersByPageId");
        // The same qualification as the per-submission query, narrowed by 700002303, the page
        // instance id.
        String qualification = "'700000850' = \"" + quoteValue(templateInstanceId) + "\""
            + "  AND '700001850' = \"" + quoteValue(submissionId) + "\""
            + "  AND '700002303' = \"" + quoteValue(pageInstanceId) + "\"";
        SimpleEntry[] answerEntries = helper.getSimpleEntryList(Answer.FORM_NAME,
            qualification, Answer.FIELD_IDS);
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder().append("Retrieved ").append(answerEntries.length)
                .append(" ").append(Answer.FORM_NAME).append(" using: ")
                .append(qualification).toString());
        }
        Profiler.stop("AnswerCache.retrieveAnswersByPageId");

        // Allocate an answer array of the correct size
        result = new Answer[answerEntries.length];

        // Copy the answers into the answer array
        for (int i = 0; i < answerEntries.length; i++) {
            result[i] = new Answer(answerEntries[i]);
        }

        return result;
    }
}
