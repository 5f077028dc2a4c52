/*
 * Fills a survey page's HTML with either saved answers or computed default values. Each public
 * static entry point builds a new handler and sets the page HTML as its content. The constructor
 * has already fixed the base entry, the submission and the page's question maps, and one inject
 * call then rewrites the content. Values are placed by plain string searches for "SRVQSTN_" plus a
 * question id, as value attributes, CHECKED or SELECTED markers, textarea bodies, option lists and
 * originalValue attributes. Defaults are merged from FLD tags, batched bridge queries and local
 * form queries. Answers come from AnswerCache.
 */
package com.kd.kineticSurvey.impl;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.kineticSurvey.servlets.UploadFile;
import com.kd.ksr.beans.Answer;
import com.kd.ksr.beans.Question;
import com.kd.ksr.beans.Submission;
import com.kd.ksr.beans.questions.BridgeDefaultedQuestion;
import com.kd.ksr.beans.questions.DynamicListQuestion;
import com.kd.ksr.beans.questions.ListQuestion;
import com.kd.ksr.beans.questions.LocalDefaultedQuestion;
import com.kd.ksr.beans.questions.LocalDynamicListQuestion;
import com.kd.ksr.bridges.KsrBridgeConnector;
import com.kd.ksr.bridges.KsrResourceAdapter;
import com.kd.ksr.bridges.beans.BridgedResource;
import com.kd.ksr.bridges.beans.BridgedResourceParameter;
import com.kd.ksr.cache.AnswerCache;
import com.kd.ksr.cache.beans.SubmissionAnswers;
import com.kd.ksr.cache.beans.SubmissionPageAnswers;
import com.kd.ksr.datasources.BridgedDataSource;
import com.kd.ksr.profiling.Profiler;
import com.kd.ksr.question.defaulting.BridgeQueryKey;
import com.kd.ksr.question.defaulting.LocalQueryKey;
import com.kd.ksr.rendering.ContentRenderer;
import com.kineticdata.bridges.BridgeConnector;
import com.kineticdata.bridges.Record;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Each instance serves a single render: state is built once in the constructor, and the public
 * static methods run the constructor, setContent and one inject step in that order.
 */
public class QuestionDefaultHandler
{
    private static Logger logger = SurveyLogger.getLogger();

    /**
     * Page HTML being rewritten; every insert step copies it into a StringBuffer, edits the buffer
     * and writes it back, so later steps see earlier edits.
     */
    private String content;
    private CustomerSurvey customerSurvey;
    private HelperContext context;
    /**
     * Supplies field values for BASE tags in static defaults, for $N$ tags in local qualifications
     * and for the local dynamic list queries.
     */
    private SimpleEntry baseFormEntry;
    /**
     * Used for bridge parameter tag replacement, template id lookups and bridged dynamic list
     * options.
     */
    private Submission submission;

    /**
     * All questions of the page keyed by question id, in the order the page entries were returned;
     * when it is empty both inject methods leave the content untouched.
     */
    private Map<String, Question> pageQuestionMap = new LinkedHashMap<String, Question>();
    /**
     * Checkbox choices keyed as parent id, "*--*", choice text (for example "P1*--*Red"), so a
     * comma list set on the parent can be spread over its choice questions.
     */
    private Map<String, ListQuestion> checkboxChoiceQuestionMap = new LinkedHashMap<String, ListQuestion>();
    /**
     * Holds only questions of type "Dynamic List"; their option lists are built in
     * insertDynamicListQuestions.
     */
    private Map<String, DynamicListQuestion> dynamicListQuestionMap = new LinkedHashMap<String, DynamicListQuestion>();

    /**
     * With no base entry given, the saved result entry is used if the survey has an instance id,
     * otherwise the template entry, so a page not yet saved still has a base for BASE tags.
     */
    private QuestionDefaultHandler(CustomerSurvey customerSurvey, SimpleEntry baseFormEntry) throws Exception
    {
        this.customerSurvey = customerSurvey;
        this.context = customerSurvey.getRemedyHandler().getHelperContext();

        if (baseFormEntry == null)
        {
            String custSrvId = customerSurvey.getCustomerSurveyInstanceID();
            if (custSrvId != null && custSrvId.length() > 0)
            {
                baseFormEntry = customerSurvey.getRemedyHandler().getSurveyResultEntry(custSrvId);
            }
            else
            {
                baseFormEntry = customerSurvey.getSurveyTemplate();
            }
        }

        this.baseFormEntry = baseFormEntry;

        // Determine which submission schema we are working with
        if ("KS_SRV_SurveyTemplate".equals(baseFormEntry.getSchemaName()))
        {
            // A template entry is not itself a submission, so a minimal customer survey entry is
            // built from two of its fields and wrapped instead.
            SimpleEntry submissionEntry = new SimpleEntry();
            submissionEntry.setSchemaName("KS_SRV_CustomerSurvey_base");
            submissionEntry.setEntryItems(new Hashtable<>());
            submissionEntry.setEntryFieldValue("700000800", baseFormEntry.getEntryFieldValue("179"));
            submissionEntry.setEntryFieldValue("700001000", baseFormEntry.getEntryFieldValue("700001000"));
            this.submission = new Submission(submissionEntry);
        }
        else
        {
            // Build Submission from drop-in Entry
            this.submission = new Submission(baseFormEntry);
        }

        // Setup question maps
        List<SimpleEntry> questionEntries = customerSurvey.getRemedyHandler().getPageQuestionEntries(customerSurvey.getSurveyTemplateInstanceID(), customerSurvey.getPageInstanceID());
        // Every question goes into pageQuestionMap; dynamic lists and checkbox choices are also
        // indexed with their own bean types built from the same entry.
        for (SimpleEntry entry : questionEntries)
        {
            Question question = new Question(entry);
            pageQuestionMap.put(question.getId(), question);

            if ("Dynamic List".equals(question.getType()))
            {
                DynamicListQuestion dynamicListQuestion = new DynamicListQuestion(entry);
                dynamicListQuestionMap.put(dynamicListQuestion.getId(), dynamicListQuestion);
            }
            else if ("List".equals(question.getType()))
            {
                ListQuestion listQuestion = new ListQuestion(entry);
                // Only checkbox choice list questions are indexed here; other list questions are
                // reached through pageQuestionMap alone.
                if (listQuestion.isCheckboxChoice())
                {
                    checkboxChoiceQuestionMap.put(listQuestion.getParentId() + "*--*" + listQuestion.getChoice(), listQuestion);
                }
            }
        }
    }

    public static String insertQuestionAnswerValues(CustomerSurvey customerSurvey, String pageHtml, boolean onlyLoadDynamicListSelectedValue) throws Exception
    {
        // No base entry is passed, so the constructor picks the result or the template entry.
        return insertQuestionAnswerValues(customerSurvey, pageHtml, onlyLoadDynamicListSelectedValue, null);
    }

    /**
     * onlyLoadDynamicListSelectedValue makes local dynamic lists render a single option for the
     * saved value instead of querying their full list.
     */
    public static String insertQuestionAnswerValues(CustomerSurvey customerSurvey, String pageHtml, boolean onlyLoadDynamicListSelectedValue, SimpleEntry baseEntry) throws Exception
    {
        QuestionDefaultHandler pageContent = new QuestionDefaultHandler(customerSurvey, baseEntry);
        pageContent.setContent(pageHtml);
        pageContent.injectQuestionAnswerValues(customerSurvey.getSurveyTemplateInstanceID(), customerSurvey.getPageInstanceID(), customerSurvey.getCustomerSurveyInstanceID(), onlyLoadDynamicListSelectedValue);
        return pageContent.getContent();
    }

    public static String insertQuestionDefaultValues(CustomerSurvey customerSurvey, String pageHtml) throws Exception
    {
        return insertQuestionDefaultValues(customerSurvey, pageHtml, null);
    }

    /**
     * Computes defaults from static FLD tags, bridges and local forms, inserts them into pageHtml
     * and returns the edited HTML.
     */
    public static String insertQuestionDefaultValues(CustomerSurvey customerSurvey, String pageHtml, SimpleEntry baseEntry) throws Exception
    {
        QuestionDefaultHandler pageContent = new QuestionDefaultHandler(customerSurvey, baseEntry);
        pageContent.setContent(pageHtml);
        pageContent.injectQuestionDefaultValues();
        return pageContent.getContent();
    }

    public RemedyHandler getRemedyHandler()
    {
        return this.customerSurvey.getRemedyHandler();
    }

    public CustomerSurvey getCustomerSurvey()
    {
        return this.customerSurvey;
    }

    public String getContent()
    {
        return this.content;
    }

    public void setContent(String questionText)
    {
        this.content = questionText;
    }

    /**
     * Answers are read from AnswerCache for this template, submission and page. Plain fields are
     * filled first, then dynamic lists, which look up the same map to mark their selected option.
     */
    private void injectQuestionAnswerValues(String templateId, String pageId, String submissionId, boolean onlyLoadOriginal) throws Exception
    {
        Profiler.start("QuestionDefaultHandler#readQuestionAnswerValues");

        if (!pageQuestionMap.isEmpty())
        {
            // Load existing answers
            Map<String, String> questionAnswers = new LinkedHashMap<String, String>();
            SubmissionPageAnswers answers = AnswerCache.getSubmissionPageAnswers(templateId, submissionId, pageId);
            for (Answer answer : answers.getAnswers())
            {
                String questionId = answer.getQuestionInstanceId();
                String answerValue = answer.getFullAnswer();

                // Empty and whitespace-only answers are dropped, so their fields stay blank.
                if (answerValue.trim().length() > 0)
                {
                    questionAnswers.put(questionId, answerValue);
                }
            }

            insertQuestionValues(questionAnswers);
            insertDynamicListQuestions(questionAnswers, onlyLoadOriginal);
        }

        Profiler.stop("QuestionDefaultHandler#readQuestionAnswerValues");
    }

    /**
     * Static defaults are read before dynamic ones into the same map, so a non-checkbox question
     * with both ends up with the dynamic value. Dynamic lists are then rendered with their full
     * option lists (false).
     */
    private void injectQuestionDefaultValues() throws Exception
    {
        Profiler.start("QuestionDefaultHandler#readQuestionDefaultValues");

        Map<String, String> questionDefaults = new HashMap<String, String>();

        if (!pageQuestionMap.isEmpty())
        {

            readStaticDefaults(questionDefaults);
            readDynamicDefaults(questionDefaults);
            insertQuestionValues(questionDefaults);
            insertDynamicListQuestions(questionDefaults, false);
        }

        Profiler.stop("QuestionDefaultHandler#readQuestionDefaultValues");
    }

    /**
     * This method evaluates and populates all of the data source default
     * questions.  This is done in batches for efficient server interaction.
     * <ul>
     * <li>Questions who's default is evaluated from a data source are found.</li>
     * <li>Unique data source queries are collected and batch executed.</li>
     * <li>The question defaults are calculated from the data source results.</li>
     * </ul>
     *
     */
    private void readDynamicDefaults(Map<String, String> questionDefaults) throws Exception
    {
        Profiler.start("QuestionDefaultHandler#readDynamicDefaults");

        List<BridgeDefaultedQuestion> dataSourceDefaultedQuestions = new ArrayList<BridgeDefaultedQuestion>();
        List<LocalDefaultedQuestion> localDefaultedQuestions = new ArrayList<LocalDefaultedQuestion>();

        KsrResourceAdapter resourceAdapter = KsrResourceAdapter.createAdapter();
        for (Question question : pageQuestionMap.values())
        {
            // A data source default applies only if a bridged resource of source "Dynamic Default"
            // exists for this template and question; without one the question gets no dynamic
            // default. Local defaulting sits in the else branch, so a question is never added to
            // both lists.
            if (question.hasDynamicDefault() && question.useDataSourceDefault())
            {
                // Determine if there is a valid default on this question
                BridgedResource bridgedResource = resourceAdapter.getBridgedResourceBySource(submission.getTemplateId(), "Dynamic Default", question.getId());

                if (bridgedResource != null)
                {
                    // Setup question query
                    List<BridgedResourceParameter> bridgedResourceParameters = resourceAdapter.getBridgedResourceParameters(bridgedResource.getId());
                    Map<String, String> parameters = new LinkedHashMap<String, String>();
                    for (BridgedResourceParameter bridgedResourceParameter : bridgedResourceParameters)
                    {
                        // Submission tags in parameter values are resolved here, so questions
                        // whose resolved parameters are equal can share one query key later.
                        String value = Submission.replaceTags(bridgedResourceParameter.getParameterValue(), submission);
                        parameters.put(bridgedResourceParameter.getParameterName(), value);
                    }

                    // Add to grouping by data source
                    dataSourceDefaultedQuestions.add(new BridgeDefaultedQuestion(question.getEntry(), bridgedResource, parameters));
                }
            }
            else if (question.hasDynamicDefault() && question.useLocalDefault())
            {
                localDefaultedQuestions.add(new LocalDefaultedQuestion(question.getEntry()));
            }
        }

        // The two loaders never see the same question, so their order does not change any value.
        loadDataSourceDynamicDefaults(dataSourceDefaultedQuestions, questionDefaults);
        loadLocalDynamicDefaults(localDefaultedQuestions, questionDefaults);

        Profiler.stop("QuestionDefaultHandler#readDynamicDefaults");
    }

    /**
     * This method handles populating all of the static defaulted questions.
     * Each &lt;FLD&gt; tag in a question default is replaced either with a
     * field value of the base entry (BASE) or with a submission answer (ANSWER).
     */
    private void readStaticDefaults(Map<String, String> questionDefaults) throws Exception
    {
        Profiler.start("QuestionDefaultHandler: readStaticDefaults");

        SubmissionAnswers submissionAnswers = null;
        // Each tag has three semicolon-separated parts: the second is the identifier and the third
        // the source. "<FLD>x;Q1;ANSWER</FLD>" becomes the full answer to question Q1, and a BASE
        // tag becomes that field of the base entry. The lazy first group may contain semicolons;
        // the last two may not.
        Pattern pattern = Pattern.compile("<FLD>(.+?);([^;]+?);([^;]+?)</FLD>");

        for (Question question : pageQuestionMap.values())
        {
            if (question.hasDefault())
            {
                // Submission answers are fetched at most once per call, and only when some default
                // holds an ANSWER tag.
                if (question.getDefault().contains("ANSWER</FLD>") && submissionAnswers == null)
                {
                    submissionAnswers = AnswerCache.getSubmissionAnswers(customerSurvey.getSurveyTemplateInstanceID(), customerSurvey.getCustomerSurveyInstanceID());
                }

                StringBuffer buffer = new StringBuffer();
                Matcher matcher = pattern.matcher(question.getDefault());

                while (matcher.find())
                {
                    String fldIdentifier = matcher.group(2);
                    String fldType = matcher.group(3);
                    String value = "";

                    if ("ANSWER".equals(fldType))
                    {
                        Answer answer = submissionAnswers.getAnswer(fldIdentifier);
                        // An identifier with no answer yields an empty string rather than an
                        // error.
                        if (answer != null)
                        {
                            value = answer.getFullAnswer();
                        }
                    }
                    else if ("BASE".equals(fldType))
                    {
                        value = baseFormEntry.getEntryFieldValue(fldIdentifier);
                    }
                    else
                    {
                        // Any other source aborts the whole default pass with this exception.
                        throw new RuntimeException("The FLD type '" + fldType + "' was not recognized.  Please use 'BASE' or 'ANSWER'.");
                    }

                    // quoteReplacement keeps '$' and '\' in the value literal instead of treating
                    // them as group references.
                    matcher.appendReplacement(buffer, Matcher.quoteReplacement(value));
                }

                matcher.appendTail(buffer);
                // Text outside tags is kept, so a default without tags is used as it stands.
                setQuestionValue(question, buffer.toString(), questionDefaults);
            }
        }

        Profiler.stop("QuestionDefaultHandler: readStaticDefaults");
    }

    /**
     * This method calculates all of the data source default values
     * by determining all of the unique data source queries, batch
     * executing the queries, and then injecting the default values
     * into the question defaults map.
     */
    private void loadDataSourceDynamicDefaults(List<BridgeDefaultedQuestion> questions, Map<String, String> questionDefaults) throws Exception
    {
        /*
         *  -- Map of queries to attributes.  Will be used to batch execute
         *     queries to the server.
         */
        Map<BridgeQueryKey, Set<String>> uniqueQueries = new HashMap<BridgeQueryKey, Set<String>>();

        /*
         * -- Map of question id to query key.  Will be used to apply
         *    the queried data into the question list selection defaults.
         */
        Map<String, BridgeQueryKey> questionQueries = new HashMap<String, BridgeQueryKey>();

        /*
         * -- Map of query to results.  Will be used to populate questions
         *    with data from the queries.
         */
        Map<BridgeQueryKey, Record> queryResults = new LinkedHashMap<BridgeQueryKey, Record>();

        // Build query batch information
        for (BridgeDefaultedQuestion question : questions)
        {
            // Questions whose model, qualification name and resolved parameters form equal keys
            // share one retrieve. For example, two questions on one query reading attributes "A"
            // and "B", plus a third on another query, cause two retrieves, and the first asks for
            // both A and B.
            BridgeQueryKey queryKey = new BridgeQueryKey(question.getDefaultModelName(), question.getDefaultQualificationName(), question.getDefaultQualificationParameters());

            // Build unique query
            Set<String> attributes = uniqueQueries.get(queryKey);
            if (attributes == null)
            {
                attributes = new HashSet<String>();
                uniqueQueries.put(queryKey, attributes);
            }
            attributes.add(question.getDefaultValueAttribute());

            // Associate question to query
            questionQueries.put(question.getId(), queryKey);
        }

        // Execute batch query
        BridgeConnector connector = new KsrBridgeConnector(context, submission.getTemplateId());
        // One retrieve per unique key, each requesting the union of the attributes collected for
        // it.
        for (BridgeQueryKey queryKey : uniqueQueries.keySet())
        {
            Set<String> attributes = uniqueQueries.get(queryKey);
            Record record = connector.retrieve(queryKey.getModelName(), queryKey.getQualificationName(), queryKey.getParameterValues(),
                        attributes.toArray(new String[attributes.size()]));
            queryResults.put(queryKey, record);
        }

        // Inject default value into questions
        for (BridgeDefaultedQuestion question : questions)
        {
            BridgeQueryKey queryKey = questionQueries.get(question.getId());
            Record record = queryResults.get(queryKey);

            // Apply defaults
            if (record.exists())
            {
                String value = record.get(question.getDefaultValueAttribute());
                setQuestionValue(question, value, questionDefaults);
            }
        }
    }

    /**
     * This method calculates all of the local default values by determining
     * all of the unique local queries, batch executing the queries and then
     * injecting the values into the question defaults map.
     */
    private void loadLocalDynamicDefaults(List<LocalDefaultedQuestion> questions, Map<String, String> questionDefaults) throws Exception
    {
        /*
         *  -- Map of queries to attributes.  Will be used to batch execute
         *     queries to the server.
         */
        Map<LocalQueryKey, Set<String>> uniqueQueries = new HashMap<LocalQueryKey, Set<String>>();

        /*
         * -- Map of question id to LocalQuery.  Will be used to apply
         *    the queried data into the question list selection defaults.
         */
        Map<String, LocalQueryKey> questionQueries = new HashMap<String, LocalQueryKey>();

        /*
         * -- Map of query to results.  Will be used to populate questions
         *    with data from the queries.
         */
        Map<LocalQueryKey, SimpleEntry> queryResults = new LinkedHashMap<LocalQueryKey, SimpleEntry>();


        // Build query batch information
        for (LocalDefaultedQuestion question : questions)
        {
            // Local questions are grouped by form and raw qualification, before any $N$ tag is
            // resolved.
            LocalQueryKey localQueryKey = new LocalQueryKey(question.getFormName(), question.getQualification());

            // Build unique query
            Set<String> fields = uniqueQueries.get(localQueryKey);
            if (fields == null)
            {
                fields = new HashSet<String>();
                uniqueQueries.put(localQueryKey, fields);
            }
            fields.add(question.getFieldId());

            // Associate question to query
            questionQueries.put(question.getId(), localQueryKey);
        }

        // Execute batch query
        ArsPrecisionHelper helper = new ArsPrecisionHelper(context);
        for (LocalQueryKey queryKey : uniqueQueries.keySet())
        {
            // Allow for dynamic tags on qualifications
            Pattern pattern = Pattern.compile("\\$(\\d+)\\$");
            Matcher matcher = pattern.matcher(queryKey.getQualification());
            StringBuffer qualification = new StringBuffer();
            while (matcher.find())
            {
                String value = baseFormEntry.getEntryFieldValue(matcher.group(1));
                matcher.appendReplacement(qualification, Matcher.quoteReplacement(value.replace("\"", "\"\"")));
            }
            matcher.appendTail(qualification);

            // Executing query
            Set<String> fields = uniqueQueries.get(queryKey);
            // Field "1" is added to every local query's field list alongside the fields the
            // questions need.
            fields.add("1");
            // Only the first matching entry is kept; a null result leaves every question of that
            // query without a dynamic default.
            SimpleEntry entry = helper.getFirstSimpleEntry(queryKey.getSchemaName(), qualification.toString(), fields.toArray(new String[fields.size()]));
            queryResults.put(queryKey, entry);
        }

        // Inject default value into questions
        for (LocalDefaultedQuestion question : questions)
        {
            LocalQueryKey queryKey = questionQueries.get(question.getId());
            SimpleEntry entry = queryResults.get(queryKey);

            // Apply defaults
            if (entry != null)
            {
                // The raw field value is normalised for nulls, attachments and times before use.
                String value = translateLocalDefaultValue(question, entry);
                setQuestionValue(question, value, questionDefaults);
            }
        }
    }

    private void insertQuestionValues(Map<String, String> questionValues) throws Exception
    {
        Profiler.start("QuestionDefaultHandler: insertQuestionValues");

        if (questionValues != null && questionValues.size() > 0)
        {
            StringBuffer contentBuffer = new StringBuffer(getContent());
            for (String questionId : questionValues.keySet())
            {
                // Each id is searched as "SRVQSTN_" plus the question id from the top of the page;
                // a null or empty map leaves the content unchanged.
                substituteDefaultValue(contentBuffer, 0, "SRVQSTN_" + questionId, questionValues.get(questionId));
            }

            setContent(contentBuffer.toString());
        }

        Profiler.stop("QuestionDefaultHandler: insertQuestionValues");
    }


    private void insertDynamicListQuestions(Map<String, String> questionDefaults, boolean onlyLoadAnswerValue) throws Exception
    {
        if (dynamicListQuestionMap.isEmpty())
        {
            return;
        }

        Profiler.start("QuestionDefaultHandler: Render Dynamic Lists");

        StringBuffer pageContent = new StringBuffer(getContent());

        // Render dynamic list questions
        for (DynamicListQuestion question : dynamicListQuestionMap.values())
        {
            Profiler.start("Dynamic List Question");
            Profiler.setAttribute("Question Id", question.getId());

            // A list with no value uses "", which matches no real option, so only the default
            // option is left unselected.
            String defaultValue = questionDefaults.get(question.getId());
            if (defaultValue == null)
            {
                defaultValue = "";
            }

            // Adds an originalValue attribute holding the value, with single quotes encoded as
            // %27, to the element carrying this question's id.
            insertOriginalValue(pageContent, question.getId(), defaultValue);

            String optionsString = "";

            // Options come from one of three sources: a bridged data source, a single option for
            // the saved value, or the full local form list.
            if(question.useDataSource())
            {
                Map<String, String> optionMap = BridgedDataSource.getDynamicListOptions(context, submission, question.getId());
                StringBuilder options = new StringBuilder(ContentRenderer.buildDefaultOption());

                for (String value : optionMap.keySet()) {
                    // Only the option whose value equals the default exactly is marked selected.
                    if (value.equals(defaultValue)) {
                        options.append(ContentRenderer.buildOption(optionMap.get(value), value, true));
                    }
                    else {
                        options.append(ContentRenderer.buildOption(optionMap.get(value), value));
                    }
                }

                optionsString = options.toString();
            }
            else if (onlyLoadAnswerValue)
            {
                String label = null;
                String value = null;

                LocalDynamicListQuestion localQuestion = new LocalDynamicListQuestion(question.getEntry());
                if (defaultValue != null && !defaultValue.equals(""))
                {
                    // When value and label come from different fields, one extra query narrows the
                    // list to the entry whose value field equals the saved value, only to fetch
                    // its label. When they are the same field, the saved value doubles as the
                    // label.
                    if (!localQuestion.getValueFieldId().equals(localQuestion.getLabelFieldId()))
                    {
                        // Create a new qualification & list which contains only the default value match
                        String qualification = localQuestion.getQualification() + " AND ('" + localQuestion.getValueFieldId() + "' = \"" + defaultValue.replace("\"", "\"\"") + "\")";
                        List<SimpleEntry> listValues = this.getRemedyHandler().getQuestionDefaultEntries(localQuestion.getFormName(), qualification, baseFormEntry, getCustomerSurvey().getCachedEntries(),
                                                                                                         localQuestion.getSortFieldId(), localQuestion.getValueFieldId(), localQuestion.getLabelFieldId(),
                                                                                                         localQuestion.useGetEntry(), localQuestion.getDateFormatString());
                        // Get Label for default value (if it exists)
                        if (listValues != null && !listValues.isEmpty())
                        {
                            SimpleEntry entry = listValues.get(0);
                            if (entry != null)
                            {
                                label = entry.getEntryFieldValue(localQuestion.getLabelFieldId());
                            }
                        }
                        value = defaultValue;
                    }
                    else
                    {
                        label = defaultValue;
                        value = defaultValue;
                    }
                }
                else
                {
                    // With no saved value, a single empty option is rendered, marked selected.
                    label = "";
                    value = "";
                }

                optionsString = ContentRenderer.buildOption(label, value, true);
            }
            else
            {
                LocalDynamicListQuestion localList = new LocalDynamicListQuestion(question.getEntry());
                List<SimpleEntry> listEntries = this.getRemedyHandler().getQuestionDefaultEntries(localList.getFormName(), localList.getQualification(),
                                                                               baseFormEntry, getCustomerSurvey().getCachedEntries(),
                                                                               localList.getSortFieldId(), localList.getValueFieldId(),
                                                                               localList.getLabelFieldId(), localList.useGetEntry(),
                                                                               localList.getDateFormatString());

                StringBuilder options = new StringBuilder(ContentRenderer.buildDefaultOption());
                if (listEntries != null && listEntries.size() > 0)
                {
                    Set<String> uniqueValues = new LinkedHashSet<String>();

                    for (SimpleEntry entry : listEntries)
                    {
                        /* Populate HTML */
                        String label = entry.getEntryFieldValue(localList.getLabelFieldId());
                        String value = entry.getEntryFieldValue(localList.getValueFieldId());

                        // Blank values and repeats are dropped, keeping the query order and the
                        // first label seen for each value. For example, values A, "", A, B give
                        // options A and B after the default option.
                        if (value != null && value.trim().length() > 0 && !uniqueValues.contains(value))
                        {
                            if (value.equals(defaultValue))
                            {
                                options.append(ContentRenderer.buildOption(label, value, true));
                            }
                            else
                            {
                                options.append(ContentRenderer.buildOption(label, value));
                            }

                            uniqueValues.add(value);
                        }
                    }
                }

                optionsString = options.toString();
            }

            // Insert Value
            insertDynamicListValues(pageContent, question.getId(), optionsString);

            Profiler.stop("Dynamic List Question");
        }

        setContent(pageContent.toString());
        Profiler.stop("QuestionDefaultHandler: Render Dynamic Lists");
    }

    private void setQuestionValue(Question question, String value, Map<String,String> questionDefaults)
    {
        // Non-checkbox questions store the value under their own id. A checkbox parent's value is
        // split on commas with any surrounding whitespace, and each piece naming a known choice is
        // stored under that choice's id; "Red , Blue" with choices Red and Green stores only Red.
        // Checkbox questions that are not parents store nothing.
        if (!ListQuestion.isCheckbox(question))
        {
            questionDefaults.put(question.getId(), value);
        }
        else if (ListQuestion.isCheckboxParent(question))
        {
            String[] choices = value.split("\\s*,\\s*");

            for (String choice : choices)
            {
                ListQuestion choiceQuestion = checkboxChoiceQuestionMap.get(question.getId() + "*--*" + choice);

                if (choiceQuestion != null)
                {
                    questionDefaults.put(choiceQuestion.getId(), choice);
                }
            }
        }
    }

    /**
     * Null, empty and the literal text "null" all become "". Attachments are downloaded under the
     * context's work directory, in a folder named after the stripped session id and then the field
     * id, and the returned value is used. TIME values are re-formatted by question type.
     */
    private String translateLocalDefaultValue(LocalDefaultedQuestion question, SimpleEntry entry) throws Exception
    {
        String value = entry.getEntryFieldValue(question.getFieldId());

        // Handle null values
        if (value == null || value.equals("") || value.equals("null"))
        {
            value = "";
        }
        // Handle attachment types
        else if (entry.getEntryFieldType(question.getFieldId()).equals("ATTACHMENT"))
        {
            File path = new File(RemedyHandler.FULL_PATH_TO_CONTEXT+"work");
            // The session id passes through stripCharacters before it is used as a directory name.
            String tempSession = UploadFile.stripCharacters(this.getCustomerSurvey().getCustomerSessionInstanceID());

            value = getRemedyHandler().downloadExtAttachment(
                entry, question.getFieldId(), path.getAbsolutePath() + File.separatorChar + tempSession + File.separatorChar + question.getFieldId()
            );
        }
        // Handle time types
        else if (entry.getEntryFieldType(question.getFieldId()).equals("TIME"))
        {
            DateFormat serverDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            DateFormat clientDateFormat;

            // Type names are compared case-insensitively: "DATE" gives yyyy-MM-dd, "DATE/TIME"
            // gives yyyy-MM-dd HH:mm:ss, and any other type keeps the server pattern.
            if("DATE".equalsIgnoreCase(question.getType())) {
                clientDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            }
            else if("DATE/TIME".equalsIgnoreCase(question.getType())) {
                clientDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
            else {
                clientDateFormat = serverDateFormat;
            }


            try
            {
                Date dt = serverDateFormat.parse(value);
                value = clientDateFormat.format(dt);
            }
            catch (ParseException pe)
            {
                // On a parse failure the warning is logged and the raw server value is returned
                // unchanged.
                QuestionDefaultHandler.logger.warn("{"+customerSurvey.getSurveyTemplateName()+"}: Time Parse Exception when defaulting: Qstn: " + question.getId() + ", Value:" + value, pe);
            }
        }

        return value;
    }

    /**
     * Walks backwards from the question id, prepending one character at a time, until the
     * collected text holds an opening input, textarea or select tag. The type is then read from a
     * single-quoted type attribute, which must come before the id to be seen, as in "<input
     * type='radio' id='SRVQSTN_5'". If no such tag precedes the id, charAt(-1) throws to the
     * caller. An input of an unlisted type gives "".
     */
    private String findQuestionType(StringBuffer buff, StringBuffer qLine, int idx)
    {
        String questionType = "";
        while (idx >= 0) // starting position for this Question
        {
            idx--;
            qLine.insert(0, buff.charAt(idx));
            if (qLine.indexOf("<input") != -1 || qLine.indexOf("<textarea") != -1 ||
                qLine.indexOf("<select") != -1) break;
        }
        if (qLine.indexOf("<input") != -1 && qLine.indexOf("type='radio'") != -1) questionType = "radio";
        else if (qLine.indexOf("<input") != -1 && qLine.indexOf("type='checkbox'") != -1)
            questionType = "checkbox";
        else if (qLine.indexOf("<input") != -1 && qLine.indexOf("type='text'") != -1) questionType =
            "text";
        else if (qLine.indexOf("<input") != -1 && qLine.indexOf("type='hidden'") != -1) questionType =
            "hidden";
        else if (qLine.indexOf("<textarea") != -1) questionType = "textarea";
        else if (qLine.indexOf("<select") != -1) questionType = "select";
        return questionType;
    }

    /**
     * True only when value='...' (with ' encoded as %27) lies after the id and before the first
     * '>' following it, that is in the same tag after the id attribute.
     */
    private boolean questionPartMatchesDefault(StringBuffer qLine, int bufferIdx, String defaultValue)
    {
        int endOfQst = qLine.indexOf(">", bufferIdx);
        if (endOfQst == -1) return false;

        /*  Replace single quotes with the encoded character values (%27), since single
        *   quotes will break the HTML.  These need to be replaced in order to lineup
        *   the question values between what Remedy returns, and what we are formatting in
        *   the UI.
        */

        String encDefault = defaultValue.replaceAll("'", "%27");
        int valueIdx = qLine.lastIndexOf("value='" + encDefault + "'", endOfQst);
        if (valueIdx == -1 || valueIdx <= bufferIdx) return false;
        return true;
    }

    /**
     * Same check for a select: an option with the encoded value must lie between the id and the
     * next </select>.
     */
    private boolean questionSelectPartMatchesDefault(StringBuffer qLine, int bufferIdx, String defaultValue)
    {
        int endOfQst = qLine.indexOf("</select>", bufferIdx);
        if (endOfQst == -1) return false;

        /*  Replace single quotes with the encoded character values (%27), since single
        *   quotes will break the HTML.  These need to be replaced in order to lineup
        *   the question values between what Remedy returns, and what we are formatting in
        *   the UI.
        */

        String encDefault = defaultValue.replaceAll("'", "%27");
        int valueIdx = qLine.lastIndexOf("<option value='" + encDefault + "'", endOfQst);
        if (valueIdx == -1 || valueIdx <= bufferIdx) return false;
        return true;
    }

    /**
     * Works on the first occurrence of the id at or after bufferIdx. Later occurrences are tried,
     * by recursion, only for a radio or checkbox input whose value does not match, or for an
     * occurrence whose tag type could not be read.
     */
    private void substituteDefaultValue(StringBuffer questionsBuffer, int bufferIdx, String questionID, String defaultValue)
    {
        StringBuffer qLine = new StringBuffer(100);
        int qIdx = questionsBuffer.indexOf(questionID, bufferIdx);
        if (qIdx == -1) bufferIdx = -1;
        else
        {
            String qType = "";
            try
            {
                qType = findQuestionType(questionsBuffer, qLine, qIdx);
            }
            catch (Exception e)
            {
                // Retries after this occurrence; qType stays "" here, so no branch below runs for
                // it.
                substituteDefaultValue(questionsBuffer, qIdx + questionID.length(), questionID, defaultValue);
            }
            if (qType.equals("text") || qType.equals("hidden"))
            {
                // Strips the 8-character "SRVQSTN_" prefix to get the question id back.
                Question question = pageQuestionMap.get(questionID.substring(8));

                // Double quotes become entities because the value is placed in a double-quoted
                // attribute.
                defaultValue = defaultValue.replaceAll("\"", "&quot;");

                // Reformat date to ISO 8601 format (if it is a date time)
                if ("Date/Time".equals(question.getType()))
                {
                    SimpleDateFormat iso8601Fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                    // Ten-character date values get midnight appended, making 19 characters.
                    // Values of 19 characters are parsed as GMT and written in ISO 8601 with a
                    // numeric offset, so a time part "14:30:00" becomes "T14:30:00+0000". Values
                    // of any other length pass through unchanged.
                    if (defaultValue.length() == 10) {
                        defaultValue += " 00:00:00"; // Short length, default to midnight
                    }

                    if (defaultValue.length() == 19) // Long length
                    {
                        SimpleDateFormat remedyDateTimeFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        remedyDateTimeFmt.setTimeZone(TimeZone.getTimeZone("GMT"));

                        try {
                            Calendar cal = Calendar.getInstance(remedyDateTimeFmt.getTimeZone());
                            cal.setTime(remedyDateTimeFmt.parse(defaultValue));
                            cal.add(Calendar.MILLISECOND, cal.get(Calendar.ZONE_OFFSET) * -1);
                            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
                            iso8601Fmt.setTimeZone(cal.getTimeZone());
                            defaultValue = iso8601Fmt.format(cal.getTime());
                        }
                        catch (ParseException e) {
                            logger.warn("There was a problem parsing the date/time value.", e);
                        }
                    }
                }

                // The offset of 2 expects the id to be followed by its closing quote and one
                // space, so value="..." lands inside the tag just after id='SRVQSTN_n'.
                questionsBuffer.insert(qIdx + questionID.length() + 2, "value=\"" + defaultValue + "\" ");
                bufferIdx += questionID.length() + 2;
                bufferIdx += ("value=\"" + defaultValue + "\" ").length();
                int buffBump = insertOriginalValue(questionsBuffer, questionID, defaultValue);
                bufferIdx += buffBump;
            }
            else if (qType.equals("textarea"))
            {
                // The escaped value goes just before the first </textarea> after the id, becoming
                // the element body.
                questionsBuffer.insert(questionsBuffer.indexOf("</textarea>", qIdx), escapeHtmlText(defaultValue));
                bufferIdx += questionID.length() + 2;
                bufferIdx += ("value='" + defaultValue + "' ").length();
                int buffBump = insertOriginalValue(questionsBuffer, questionID, defaultValue);
                bufferIdx += buffBump;
            }
            else if (qType.equals("radio") || qType.equals("checkbox"))
            {
                // Radio groups repeat the id on each input, so only the input whose value matches
                // gets CHECKED; otherwise the search resumes past this input.
                if (questionPartMatchesDefault(questionsBuffer, qIdx, defaultValue))
                {
                    questionsBuffer.insert(qIdx + questionID.length() + 2, "CHECKED ");
                    bufferIdx += questionID.length() + 2;
                    bufferIdx += "CHECKED".length();
                    int buffBump = insertOriginalValue(questionsBuffer, questionID, defaultValue);
                    bufferIdx += buffBump;
                }
                else
                {
                    // Continue searching after this occurrence of the question
                    bufferIdx = qIdx + questionID.length() + 2;
                    bufferIdx += "CHECKED".length();
                    substituteDefaultValue(questionsBuffer, bufferIdx, questionID, defaultValue);
                }
            }
            else if (qType.equals("select"))
            {
                if (questionSelectPartMatchesDefault(questionsBuffer, qIdx, defaultValue))
                {
                    String encValue = defaultValue.replaceAll("'", "%27");
                    int valueIdx = questionsBuffer.indexOf("<option value='" + encValue + "'", qIdx);
                    if (valueIdx != -1)
                    {
                        // SELECTED is inserted just after "<option " of the first option after the
                        // id that carries this value.
                        questionsBuffer.insert(valueIdx + "<option ".length(), "SELECTED ");
                    }
                }
                // originalValue is recorded on the select even when no option matched.
                insertOriginalValue(questionsBuffer, questionID, defaultValue);
            }
        }
    }

    private static String escapeHtmlText(String value)
    {
        if (value == null)
        {
            return "";
        }
        // & is replaced first so the entities produced for < and > are not escaped a second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void insertDynamicListValues(StringBuffer questionsBuffer, String questionID, String listValue)
    {
        // The select's id must be its first attribute, single-quoted exactly like this; otherwise
        // nothing is inserted.
        String startTag = "<select id='SRVQSTN_" + questionID + "'";
        int startIdx = questionsBuffer.indexOf(startTag);

        if (startIdx != -1)
        {
            int insertPos = questionsBuffer.indexOf(">", startIdx + startTag.length());
            if (insertPos != -1)
            {
                questionsBuffer.insert(insertPos + 1, listValue);
            }
        }
    }

    /**
     * A bare id is wrapped as id='SRVQSTN_id', while text already holding "SRVQSTN" is searched as
     * given. Single quotes in the value become %27 to fit the single-quoted attribute. Returns the
     * attribute's length even when the tag is not found.
     */
    private int insertOriginalValue(StringBuffer questionsBuffer, String questionId, String defaultValue)
    {
        String startTag = "";

        if (questionId.indexOf("SRVQSTN") == -1)
        {
            startTag = "id='SRVQSTN_" + questionId + "'";
        }
        else
        {
            startTag = questionId;
        }


        String encValue = "";

        if (defaultValue != null)
        {
            encValue = defaultValue.replaceAll("'", "%27");
        }

        String origValTag = " originalValue='" + encValue + "'";
        int startIdx = questionsBuffer.indexOf(startTag);
        if (startIdx != -1)
        {
            int insertPos = 0;
            //Special Radio Button Condition - when radio child is default
            if (questionsBuffer.indexOf("CHECKED", startIdx) > -1 && questionsBuffer.indexOf("CHECKED", startIdx) < questionsBuffer.indexOf("</div>", startIdx + startTag.length()))
            {
                insertPos = questionsBuffer.indexOf("CHECKED", startIdx) + "CHECKED".length();
            }
            else
            {
                // Otherwise one character past the match is skipped, which is the closing quote
                // when the search text is the raw "SRVQSTN_..." string.
                insertPos = startIdx + startTag.length() + 1;
            }

            if (insertPos != -1)
            {
                // Keeps the attribute before the slash of a self-closing tag.
                if (questionsBuffer.charAt(insertPos - 1) == '/')
                    insertPos--;
                questionsBuffer.insert(insertPos, origValTag);
            }
        }

        return origValTag.length();

    }


    /**
     * Reads the whole file as UTF-8, one character at a time, and makes it the content, replacing
     * any earlier content; available() only sizes the initial buffer. IO failures are logged and
     * rethrown.
     */
    public void setQuestions(File questionsFile) throws Exception
    {
        try
        {
            FileInputStream fis = new FileInputStream(questionsFile);
            InputStreamReader reader = new InputStreamReader(fis, "UTF-8");
            StringBuffer sb = new StringBuffer(fis.available());
            int ch;
            while ((ch = reader.read()) != -1) sb.append((char) ch);
            fis.close();
            setContent(sb.toString());
        }
        catch (IOException e)
        {
            QuestionDefaultHandler.logger.error("QuestionDefaultHandler Failed: ", e);
            throw e;
        }
    }
}
