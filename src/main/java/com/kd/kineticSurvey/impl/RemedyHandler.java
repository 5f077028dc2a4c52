/*
 * Reads and writes AR System forms for the survey web application, using ArsHelper and
 * ArsPrecisionHelper queries built from quoted field-ID qualifications. Each instance has its own
 * HelperContext for user-facing queries, and getHelperContext reapplies the instance's timezone
 * offset on every read. A shared default context, built lazily from loaded properties, serves
 * writes and lookups such as results, configuration values, page-branch evaluation and exception
 * logging. Static settings filled by loadProperties and setDefaults (credentials, ports, server
 * version, submitter mode, feature flags) are read throughout, so properties must be loaded before
 * a default context is first requested. Three shared caches keyed by template ID hold initial
 * pages, page questions and dynamic text; MAX_CACHE_SIZE bounds them and deploySurvey clears them.
 */
package com.kd.kineticSurvey.impl;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.arsHelpers.SimpleEntryItems;
import com.kd.arsHelpers.caching.Form;
import com.kd.arsHelpers.utils.VersionUtils;
import com.kd.kineticSurvey.beans.AttributeInstance;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.kineticSurvey.beans.InitialProperties;
import com.kd.kineticSurvey.beans.SurveyPage;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.servlets.SaveEditorValues;
import com.kd.ksr.beans.Answer;
import com.kd.ksr.beans.Catalog;
import com.kd.ksr.beans.Page;
import com.kd.ksr.beans.PageBranchOption;
import com.kd.ksr.beans.Template;
import com.kd.ksr.cache.AnswerCache;
import com.kd.ksr.cache.CatalogCache;
import com.kd.ksr.cache.PageCache;
import com.kd.ksr.cache.TemplateCache;
import com.kd.ksr.cache.beans.SubmissionAnswers;
import com.kd.ksr.cache.beans.SubmissionPageAnswers;
import com.kd.ksr.profiling.Profiler;
import com.remedy.arsys.api.ARException;
import com.remedy.arsys.api.AttachmentInfo;
import com.remedy.arsys.api.Entry;
import com.remedy.arsys.api.EntryID;
import com.remedy.arsys.api.Field;
import com.remedy.arsys.api.FieldID;
import com.remedy.arsys.api.JoinEntryID;
import com.remedy.arsys.api.NameID;
import com.remedy.arsys.api.ServerInfo;
import com.remedy.arsys.api.StatusInfo;
import com.remedy.arsys.api.StructItemInfo;
import com.remedy.arsys.api.Util;
import com.remedy.arsys.api.Value;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.rmi.dgc.VMID;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/**
 * Handles the interaction with the Remedy server for surveys.
 */
public class RemedyHandler {
	/**
	 * Maps each template ID to the last-modified date that deploySurvey saw, so later calls can
	 * tell whether the template changed. It is shared by all instances and is created on first
	 * use.
	 */
	private static HashMap templateChangeDateTimes = null;
	/**
	 * Per-instance connection used by user-facing queries. getHelperContext stamps this instance's
	 * timezone offset onto it before returning it, and it is null until a context is set or
	 * initialize runs.
	 */
	private HelperContext helperContext = null;
	/**
	 * Holds the Properties object last passed to loadProperties with a non-empty set.
	 * getProperties returns it once propertiesLoaded is true.
	 */
	private static Properties loadedProperties = null;
	private Logger logger = SurveyLogger.getLogger();
	/**
	 * Client type set on each HelperContext built here while API_IMPERSONATE_USER is false, in
	 * initialize, setDefaults and changeUserPwd.
	 */
	public static final int DEFAULT_CLIENT_TYPE = 34;
	
	/**
	 * Runs the no-argument constructor first so the shared caches exist, then binds the given
	 * context to this instance.
	 */
	public RemedyHandler(HelperContext hc) throws Exception {
		this();
		setHelperContext(hc);
	}
	
	/**
	 * The three caches are static, so the first instance creates them and later instances reuse
	 * the same maps. Each one wraps a HashMap with Collections.synchronizedMap so that single
	 * calls from concurrent request threads are serialized.
	 */
	public RemedyHandler() throws Exception {
		if (pageCache == null) {
			pageCache = Collections.synchronizedMap(new HashMap(20));
		}
		if (dynamicTextCache == null) {
			dynamicTextCache = Collections.synchronizedMap(new HashMap(20));
		}
		if (questionCache == null) {
			questionCache = Collections.synchronizedMap(new HashMap(20));
		}
	}
	
	private static String TEMPLATE_FORM = "KS_SRV_SurveyTemplate";
	/**
	 * Shared context built by setDefaults. getDefaultHelperContext never hands it out directly: it
	 * wraps getContextCopy of it in a new HelperContext on each call.
	 */
	private static HelperContext defaultHelperContext = null;
	/**
	 * Static, so setting the template directory through any instance changes it for all of them.
	 */
	private static String templateDirectory;
	private static String surveyDirectory;
	
	private static String SURVEY_PAGE_QUESTIONS_FORM = "KS_SRV_PageQuestions";
	
	public static String SURVEY_QUESTIONS_FORM = "KS_SRV_SurveyQuestion";
	/**
	 * Field probed by checkSupportForTransientFields. getSurveyTransientQuestions matches it
	 * against the text "transient".
	 */
	public static String SURVEY_QUESTION_TRANSIENT_ID = "710060705";
	private static String propertiesFilePath;
	public static String CONFIGURATION_FORM = "KS_SRV_ConfigurationValue";
	public static String CONFIGURATION_TYPE_ID = "8";
	public static String CONFIGURATION_VALUE_ID = "536870913";
	public static String CONFIGURATION_APPLIED_MANAGER_COUNT_ID = "700038720";
	public static String CONFIGURATION_MANAGER_LICENSED_COUNT_ID = "700038721";
	private static Date lastLicenseCheck = null;

	public static String ATTRIBUTE_INSTANCE_FORM = "KS_ATT_AttributeInstance";
	static String ATTRIBUTE_PARENT_INSTANCE_ID = "710000078";
	
    static String alphaChars = "ABCD_EFG.H!IJK@LMNOP$QRST&UVWX*YZ+({?][-#%^)}=|;,><";
    
	/**
	 * Per-instance value used only by its own getter and setter. loadProperties fills the static
	 * MAX_CHARS_ON_SUBMIT instead.
	 */
	private  String maxCharsOnSubmit;
	
	private static String CATEGORY_FORM = "KS_RQT_ServiceCatalog_base";
	public static String CATEGORY_INSTANCE_ID = "700001923";
	
	static String LOGOUT_ACTION = "700073100";
	static String LOGOUT_DESTINATION = "700073102";
	
	/**
	 * Field IDs on the answer and result forms. submitResults, getResultEntry and the answer
	 * lookups use 700001850 to match the customer survey instance ID and 700001890 to match the
	 * question instance ID.
	 */
	static String ANSWER_SURVEY_INSTANCE_FIELDID = "700001850";
	static String ANSWER_QUESTION_INSTANCE_FIELDID = "700001890";
	static String ANSWER_INSTANCE_FIELDID = "179";
	static String ANSWER_VIEWER_FIELDID = "700001832";
	
	public static String ISANONYMOUS_FIELDID = "700001486";
	/**
	 * Set by loadProperties only after a non-empty property set has been applied. getProperties
	 * returns an empty Properties while this is false.
	 */
	private static boolean propertiesLoaded = false;
	
	public static String INSTANCEID_FIELDID = "179";
	public static String ATTRIBUTE1_FIELDID = "300299400";
	public static String ATTRIBUTE2_FIELDID = "300299500";
	public static String ATTRIBUTE3_FIELDID = "300299600";
	public static String ATTRIBUTE4_FIELDID = "300299700";
	public static String ATTRIBUTE5_FIELDID = "300299800";
	
	public static String COMPANYID_FIELDID = "400098500";
	public static String COMPANYNAME_FIELDID = "400005200";
	public static String CONTACTINFOVALUE_FIELDID = "700004000";
	public static String FIRSTNAME_FIELDID = "400007300";
	public static String IPCALLERID_FIELDID = "700001591";
	public static String LASTNAME_FIELDID = "400007500";
	public static String ORIGINATINGFORM_FIELDID = "600000300";
	public static String ORIGINATIONID_FIELDID = "600000310";
	public static String SURVEYTEMPLATE_INSTANCEID_FIELDID = "700000800";
	static String SURVEYMETHOD_FIELDID = "700001150";
	public static String ANSWERS_FIELDID = "700001265";
	public static String CUSTOMERSESSION_FIELDID = "700001398";
	public static String NEXT_CUSTSURVEY_FIELDID = "700002396";
	
	public static String CREATEDATE_FIELDID = "3";
	public static String SUBMITTER_FIELDID = "2";
	public static String LASTMODIFIED_DATE_FIELDID = "6";
	public static String LASTMODIFIEDBY_FIELDID = "5";
	
	public static String PAGEINSTANCEID_FIELDID = "700002303";
	public static String NEXTPAGEINSTANCEID_FIELDID = "700002304";
	public static String TYPE_FIELDID = "600000600";
	public static String MIDTIERSERVER_FIELDID = "700001259";
	static String SURVEYCONTEXT_FIELDID = "700002302";
	public static String CUSTOM_HEADER_CONTENT_FIELDID = "70000100";
	public static String CUSTOMER_SURVEY_STATUS_FIELDID = "7";
	
	public static String CUSTOMER_SUBMIT_TYPE = "700088475";		
	public static String LOOKUP_VALUE_ID_FIELDID = "700002450";
	public static String IS_PAGE_NEW_FIELDID = "700002452";
	public static String CATEGORY_FIELDID = "600000500";
	public static String LOCALE_FIELDID = "160";
	
	static String TEMPLATE_INSTANCEID_FIELDID = "700000800";
	public static String TEMPLATE_NAME_FIELDID = "700001000";
	public static String APPLICATION_NAME_FIELDID = "700036000";
	public static String ALLOWANONYMOUS_FIELDID = "700002486";
	static String DEPLOYNOW_FIELDID = "700002259";
	
	static String DEAULT_SURVEYMETHOD_FIELDID = "700001150";
	static String CONFIRMATIONTEXT_FIELDID = "700002652";
	static String SUBMIT_BUTTONTEXT_FIELDID = "700002264";
	static String QUESTIONSHTML_TEXT_FIELDID = "700001650";
	static String ADVANCE_QUESTIONSHTML_TEXT_FIELDID = "700001690";
	static String HEADERTEXT_STYLE_FIELDID = "600000320";
	
	static String BACKGROUNDCOLOR_FIELDID = "700002297";
	public static String DISPLAY_REDIRECTPAGE_FIELDID = "700002301";
	public static String DISPLAY_NAME_FIELDID = "700002298";
	public static String NEXTSURVEY_INSTANCEID_FIELDID = "700002296";
	public static String AUTHENTICATION_TYPE = "700003000";
	public static String AUTHENTICATION_REQUIRED = "700003001";
	public static String AUTHENTICATION_URL = "700003002";		
	public static String LOCKABLE_FIELDID = "700002455";
	public static String LOCK_EXPIRATION_FIELDID = "700002456";
	public static String LOCKABLE_BY_FIELDID = "700002458";
	public static String UNLOCKABLE_BY_FIELDID = "700002457";
	
	
	public static String SURVEYTEMPLATE_NAME_FIELDID = "700001000";
	static String SURVEYHEADERTEXT_FIELDID = "700001256";
	
	public static String REQUESTID_FIELDID = "1";
	public static String STATUS_FIELDID = "7";
	static String ACTIONONE_FIELDID = "600000042";
	
	public static String ATTACHMENTTYPE_FIELDID = "700000085";
	public static String ATTACHMENT_FILENAME_FIELDID = "700004211";
	static String ATTACHMENTFILE_FIELDID = "700000001";			
	public static String ATTACHMENTFORM_FIELDID = "600000300";
	static String ATTACHMENTFORMID_FIELDID = "600000310";
	static String ATTACHMENTDESCRIPTION_FIELDID = "700000090";
	static String ATTACHMENT_ONE_FIELDID = "700000001";
	
	public static String HEADER_IMAGE_DESCRIPTOR = "Header Image";
	public static String CONFIRMATION_PAGE_DESCRIPTOR = "Confirmation Page";
	public static String ERROR_PAGE_DESCRIPTOR = "Error Page";
	public static String STYLESHEET_DESCRIPTOR = "Stylesheet";
	public static String JAVASCRIPT_DESCRIPTOR = "Javascript File";	
	public static String QUESTIONSFILE_DESCRIPTOR = "Questions Template";
	static String BACKGROUNDIMAGE_DESCRIPTOR = "Background Image";
	
	public static String REQUEST_CLOSED_MESSAGE = "Request Form Closed";
	public static String REQUEST_NOT_FOUND_MESSAGE = "Request Not Found";
	public static String REQUEST_INSTANCE_CLOSED_MESSAGE = "Submission is Closed";
	public static String SURVEY_CLOSED_MESSAGE = "Survey Template Closed";
	public static String GENERIC_ERROR_MESSAGE = "Generic Error";
	/**
	 * Message of the exception thrown by the single-match lookups (getSurveyTemplate,
	 * getSurveyPage, getTargetedSurvey, getSurveyResultEntry) when they do not find exactly one
	 * record.
	 */
	public static String SURVEY_NOT_FOUND_MESSAGE = "Survey Not Found";
	public static String SURVEY_INSTANCE_CLOSED_MESSAGE = "Survey Instance Closed";
	public static String ANONYMOUS_SURVEYS_NOT_ALLOWED_MESSAGE = "Anonymous Surveys Not Allowed";
	public static String ALLOWABLE_LENGTH_MESSAGE = "Allowable Length Exceeded";
	public static String REMEDY_ERROR_MESSAGE = "Remedy Error Message";	
	public static String SURVEY_EXPIRED_MESSAGE = "Survey Expired";
	/**
	 * Message of the exception thrown by checkAccessToTemplate whether the template is missing or
	 * the user's query failed.
	 */
	static String NO_ACCESS = "No Access";
	
	public static final String CUSTOMER_SURVEY_FORM = "KS_SRV_CustomerSurvey_base";
	public static final String SURVEY_TEMPLATE_FORM = "KS_SRV_SurveyTemplate";
	public static final String SUBMIT_TO_FORM = "KS_SRV_CustomerSurvey_base";
	public static final String RESOURCES_FORM = "KS_ACC_Attachment";
	public static final String SURVEY_CONFIG_FORM = "KS_SRV_ConfigurationValue";
	public static final String SURVEY_USER_MESSAGES_FORM = "KS_SRV_WebUserMessage";
	public static final String EXCEPTION_FORM = "KS_ACC_Exception_Handler";
	
	public static final String ADVANCE_EDITOR = "/Editor/AdvanceEditor.jsp";
	public static final String DEFAULT_REDIRECT_TO = "/displayPage.jsp";
	public static final String DEFAULT_MESSAGE_PAGE = "/surveyMessage.jsp";
	/**
	 * Connection settings and credentials below start unset and are filled by loadProperties.
	 * setDefaults, initialize and changeUserPwd build HelperContexts from them.
	 */
	public static String DEFAULT_USER;
	public static String DEFAULT_PWD;
	public static String CONFIG_ADMIN_USER;
	public static String CONFIG_ADMIN_PWD;
	public static String DEFAULT_SERVER;
	public static int DEFAULT_TCP;
	public static int DEFAULT_RPC;
	public static int API_CONNECTION_LIMIT;
	public static boolean API_IMPERSONATE_USER;
	public static String ALTERNATE_USER;
	public static String ALTERNATE_PWD;
	/**
	 * Passed to SurveyUtilities.determinePassword as the encryption flag for DEFAULT_PWD and
	 * ALTERNATE_PWD. loadProperties replaces the initial "false" with whatever the file holds,
	 * which may be null.
	 */
	public static String ENCRYPT_PASSWORD="false";
	public static String ENCRYPTION_SEED = null;
	public static String SURVEY_DIRECTORY;
	/**
	 * Set in loadProperties to the context base path, plus "surveys/", plus a separator.
	 * deploySurvey appends the template ID to it to name each template's resource directory.
	 */
	public static String FULL_PATH_TO_SURVEYS;
	public static String FULL_PATH_TO_CONTEXT;
	public static String MAX_CHARS_ON_SUBMIT;
	public static String LOG_FILE_NAME;
	public static String POLLER_LOG_FILE_NAME;
	public static String TASK_LOG_FILE_NAME;
	public static int MAX_LOG_SIZE;
	public static String DEFAULT_LOG_LEVEL = "DEBUG";
	public static String LOGGING_PROPERTY_FILE;
	/**
	 * Number of answer-map slots that substituteSurveyResultValues scans. The default of 128 gives
	 * field IDs 700004001 through 700004128.
	 */
	public static int MAP_FIELDS_COUNT = 128;
	/**
	 * Stored in milliseconds: loadProperties multiplies the configured number by 1000.
	 */
	public static int CREATOR_SLEEP_DELAY = 0;
	public static String WSURL = "";
	public static String POLLER_QUERY = "";
	/**
	 * Bound for the page, question and dynamic-text caches. Eviction runs only when a map already
	 * holds more than this many keys, so each map can reach MAX_CACHE_SIZE + 1 entries.
	 */
	public static int MAX_CACHE_SIZE = 200;
	public static String EDITOR_LAYERS_SURVEY_ID_FIELDID = "700000850";
	public static String EDITOR_LAYERS_QUESTION_ID_FIELDID = "700000230";
	public static String EDITOR_LAYERS_LAYER_TYPE_FIELDID = "70000104";
	public static String EDITOR_LAYERS_LAYER_STYLE_FIELDID = "70000100";
	public static String EDITOR_LAYERS_NUMBER_STYLE_FIELDID = "70000101";
	public static String EDITOR_LAYERS_LABEL_STYLE_FIELDID = "70000102";
	public static String EDITOR_LAYERS_ANSWER_STYLE_FIELDID = "70000103";
	public static String EDITOR_LAYERS_ANSWER_ATTRIBUTES_FIELDID = "700001204";
	public static String EDITOR_LAYERS_ZINDEX_FIELDID = "700001201";
	public static String EDITOR_LAYERS_PAGEINSTANCE_FIELDID = "700002303";
	public static String EDITOR_LAYERS_EVENT_NAME_FIELDID = "700001202";
	public static String EDITOR_LAYERS_EVENT_CODE_FIELDID = "700001203";
	private static String EDITOR_LAYERS_FORM = "KS_SRV_Editor_Layers";
	public static String CONTENTS_HTML_FORM = "KS_SRV_ContentsElementHTML";
	public static String CONTENTS_HTML_SURVEYINSTANCE_ID = "700000800";
	public static String CONTENTS_HTML_INSTANCE_ID = "179";
	public static String CONTENTS_HTML_PAGEINSTANCE_ID = "700002303";
	public static String CONTENTS_HTML_ELEMENT_TYPE = "700001202";
	public static String CONTENTS_HTML_ELEMENT_HTML = "700001690";
	public static String CONTENTS_HTML_SORT_ORDER = "700001211";
	public static String CONTENTS_HTML_SOURCE_FORM = "600000300";
	public static String CONTENTS_HTML_DYNAMIC_TEXT = "700001048";
	public static String NEXT_PAGE_FORM = "KS_SRV_NextPage";
	public static String NEXT_PAGE_SURVEYINSTANCE_ID = "700000800";
	public static String NEXT_PAGE_PAGEINSTANCE_ID = "700002303";
	public static String NEXT_PAGE_NEXTPAGEINSTANCE_ID = "700002304";
	public static String NEXT_PAGE_PAGETYPE_ID = "700002307";
	public static String NEXT_PAGE_PAGEHTML_ID = "700001690";
	public static String NEXT_PAGE_PAGENAME_ID = "700001203";
	public static String NEXT_PAGE_CUSSURVEY_REQUEST_ID = "700002305";
	public static String NEXT_PAGE_CUSSESSION_ID = "700001398";
	public static String NEXT_PAGE_SURVEYPARKED = "700001340";
	public static String NEXT_PAGE_STATUS_ID = "7";
	public static String NEXT_PAGE_SUCCESS_MESSAGE_ID = "700002385";
	public static String NEXT_PAGE_ERROR_MESSAGE_ID = "700002395";
	public static String SURVEY_RESULT_FORM = "KS_SRV_CustomerSurveyResults_join";
	public static String RESULTS_SURVEY_INSTANCE_ID = "179";
	public static String PAGE_STYLE_FIELD_ID = "700001053";
	public static String PAGE_PROCESS_CUSTOM_LOGIC_FIELD_ID = "700060521";
	public static String SSO_ADAPTER_CLASS = "";
	public static String SSO_ADAPTER_PROPERTIES = "";
	public static String USE_SSO_FOR_CONSOLES = "false";
	public static String SSO_CONSOLE_URL = "";
	public static String INITIAL_STARTUP = "";
	
	
	private static String DEFAULT_LOGGER_CATEGORY = "com.kd.kineticSurvey";
	
	/**
	 * Placeholder until setDefaults replaces it with VersionUtils.getApiVersionNumber().
	 * usesImpersonatedUser requires at least 7.0.
	 */
	private static double apiVersion = 6.3;
	
	/**
	 * Replaced in setDefaults by the major.minor part of the version the server reports.
	 */
	private static double serverVersion = 6.3;
	
	private static String serverVersionString = "Unknown";
	
	/**
	 * Set by setDefaults from SurveyUtilities.isAdminUser on the default context, and used as one
	 * of the conditions in usesImpersonatedUser.
	 */
	private static boolean defaultUserIsAdmin = false;
	
	
	/**
	 * Feature flags are switched on only by the matching checkSupportFor probe when its test query
	 * succeeds. A failed probe leaves the flag as it was.
	 */
	public static boolean supportForLongFields = false;
	public static boolean supportForTransientFields = false;
	public static boolean supportForUserPasswordChange = false;
	/**
	 * Keyed by template ID. Holds the initial page entry, or the string "null" as a marker that
	 * the next read treats as a miss.
	 */
	private static Map pageCache = null;
	/**
	 * Keyed by "templateId|pageId". Holds the list of dynamic-text elements, or the "null" marker.
	 */
	private static Map dynamicTextCache = null;
	/**
	 * Keyed by template ID. Each value is a map from page instance ID to that page's question
	 * list.
	 */
	private static Map questionCache = null;
	
	/**
	 * Offset pushed into the helper context on every getHelperContext call. It stays 0 until
	 * setTimezoneOffset is called.
	 */
	private int tzOffset;
	/**
	 * Starts as "LOCKED" and becomes "CHANGEABLE" in setDefaults when the server reports submitter
	 * mode "2". In that mode submitResults writes with the default context instead of the user's.
	 */
	public static String SUBMITTER_MODE = "LOCKED";
	private static String SURVEY_RESULT_BASE_FORM = "KS_SRV_SurveyResult";
	/**
	 * loadProperties falls back to DEFAULT_RPC when this property is missing or is not a number.
	 */
	public static int ANSWER_THREAD_RPC;

	/**
	 * Writes the submission's answers into one result record on the result base form and copies
	 * each answer into the cached page answers. Answered questions that have a map number fill two
	 * slot fields each: one for the question ID and one for the answer text.
	 */
	public void submitResults(Map answersList, CustomerSurvey customerSurvey, List pageQuestions, Map cachedPageAnswers) throws Exception {
		HelperContext hContext = getHelperContext();
		
		if (SUBMITTER_MODE.equals("CHANGEABLE")) {
			hContext = getDefaultHelperContext();
		}
		
		ArsPrecisionHelper aph = new ArsPrecisionHelper(hContext);
		String[] includeFields = {RemedyHandler.REQUESTID_FIELDID};
		// The qualification matches the result record by customer survey instance ID. qualValue
		// doubles any double quote in the ID so that it cannot end the quoted literal early.
		StringBuffer qual = new StringBuffer("'");
		qual.append(ANSWER_SURVEY_INSTANCE_FIELDID);
		qual.append("'=\"");
		qual.append(qualValue(customerSurvey.getCustomerSurveyInstanceID()));
		qual.append("\"");

		// If a result record already exists for this submission, the returned entry, which holds
		// only the request ID, is filled in below; otherwise a fresh SimpleEntry is built.
		SimpleEntry entry = aph.getFirstSimpleEntry(SURVEY_RESULT_BASE_FORM, qual.toString(), includeFields);
		if (entry == null) {
			entry = new SimpleEntry();
		} 
		entry.setEntryFieldValue(ANSWER_SURVEY_INSTANCE_FIELDID, customerSurvey.getCustomerSurveyInstanceID());
		entry.setEntryFieldValue(SURVEYTEMPLATE_INSTANCEID_FIELDID, customerSurvey.getSurveyTemplateInstanceID());
		entry.setEntryFieldValue(CUSTOMERSESSION_FIELDID, customerSurvey.getCustomerSessionInstanceID());
		entry.setEntryFieldValue(SUBMITTER_FIELDID, (customerSurvey.getSubmitter() == null) ? DEFAULT_USER : customerSurvey.getSubmitter());
		
		// for each answered question with a map id add the question id and answer into the submission.	
		
		int ansInstIDBase = 700003000;
		// Slot fields are the base plus the map number. A question with map number 5 writes its ID
		// into 700003005 and its answer into 700004005.
		int ansValueIDBase = 700004000;
		
		Iterator answItr = answersList.keySet().iterator();
		while (answItr.hasNext()) {
			String questID = (String) answItr.next();

			String value = (String) answersList.get(questID);
			// Keys arrive as "SRVQSTN_" followed by the question instance ID. The prefix is
			// removed so the ID matches the page question entries and the cache keys. A key
			// shorter than the prefix throws StringIndexOutOfBoundsException.
			questID = questID.substring("SRVQSTN_".length());
			if (value != null && value.length() > 0) {
				int fieldMapID = getFieldMapID(pageQuestions, questID);
				// A map number of 0 means the question has no slot or was not found among
				// pageQuestions, so it is not written to the result record.
				if (fieldMapID != 0) {
					entry.setEntryFieldValue(Integer.toString(ansInstIDBase + fieldMapID), questID);
					// Answers longer than 255 characters are cut to 254: a 300-character answer
					// stores its first 254 characters, while one of exactly 255 characters is
					// stored whole.
					entry.setEntryFieldValue(Integer.toString(ansValueIDBase + fieldMapID), value.substring(0, (value.length()>255 ? 254 : value.length())));
				}
			}
			// This cache update runs for every key, including empty answers and questions without
			// a slot, so field 700002832 of each cached answer holds what was just submitted.
			SimpleEntry cacheEntry = (SimpleEntry) cachedPageAnswers.get(questID);
			if (cacheEntry != null) {
				cacheEntry.setEntryFieldValue("700002832", value);
			}
		}
		
		ArsHelper baseHelper = new ArsHelper(hContext, SURVEY_RESULT_BASE_FORM);
		entry.setSchemaName(SURVEY_RESULT_BASE_FORM);
		// The submitter set earlier is removed from the entry before saving, so this write does
		// not carry field 2.
		entry.getEntryItems().remove(SUBMITTER_FIELDID);
		baseHelper.doSetSimpleEntry(entry);
	}
	
	/**
	 * Escapes a value for a double-quoted literal in an AR qualification by doubling each double
	 * quote, so a"b becomes a""b. Null passes through as null, which the callers' string
	 * concatenation renders as the text "null".
	 */
	private static String qualValue(String value) {
		return (value == null) ? null : value.replace("\"", "\"\"");
	}
	
	/**
	 * Scans the page question entries for the one whose instance ID equals questionID and returns
	 * its map number from field 700001123. Returns 0 when no entry matches or the field is empty.
	 * A non-numeric value throws NumberFormatException.
	 */
	private int getFieldMapID(List pageQuestions, String questionID) {
		int mapNumber = 0;
		Iterator questItr = pageQuestions.iterator();
		while (questItr.hasNext()) {
		    final SimpleEntry entry = (SimpleEntry) questItr.next();
		    final String instanceID = entry.getEntryFieldValue(INSTANCEID_FIELDID);
		    if (!questionID.equals(instanceID)) continue;
		    
		    final String intStr = entry.getEntryFieldValue("700001123");
		    if (intStr.length() != 0) {
		       mapNumber = Integer.valueOf(intStr).intValue();
		    }
		    break;
		}
		return mapNumber;
	}
	
	/**
	 * Retrieves the survey template entry that matches the qualification.
	 * 
	 * @param templateQualification A qualification used to find the template
	 * @return A SimpleEntry of the survey template entry.
	 * @throws Exception If not exactly one entry matches the qualification
	 */
	public SimpleEntry getSurveyTemplate(String templateQualification) throws Exception {
		SimpleEntry surveyTemplate=null;
	
		ArsHelper templateHelper = new ArsHelper(getHelperContext(), TEMPLATE_FORM);
		List templateList = templateHelper.doGetSimpleEntryList(templateQualification);
		
		// Exactly one matching template is required. Zero or several matches both raise
		// SURVEY_NOT_FOUND_MESSAGE.
		if (templateList != null && templateList.size() == 1) {
            if (logger.isDebugEnabled())
                logger.debug(
                    "RemedyHandler: qual ["
                        + templateQualification
                        + "] on form ["
                        + TEMPLATE_FORM
                        + "] resulted in ["
                        + templateList.size()
                        + "] entries.");
			surveyTemplate = (SimpleEntry)templateList.get(0);
		} else {
            if (logger.isDebugEnabled())
                logger.debug(
                    "RemedyHandler: qual ["
                        + templateQualification
                        + "] on form ["
                        + TEMPLATE_FORM
                        + "] resulted in zero entries.");
			throw new Exception(SURVEY_NOT_FOUND_MESSAGE);
		}
		
		return surveyTemplate;
	}
	
	/**
	 * Fetches the template's attribute-instance entries and wraps each one in an AttributeInstance
	 * bean.
	 */
	public List<AttributeInstance> getSurveyTemplateAttInstanceBeans(final String templateId) throws Exception {
		return getSurveyTemplateAttInstanceBeans(getSurveyTemplateAttributeInstances(templateId));
	}
	
	/**
	 * Wraps the entries in array order; an empty array gives an empty list.
	 */
	public List<AttributeInstance> getSurveyTemplateAttInstanceBeans(SimpleEntry[] attEntries) throws Exception {
		List<AttributeInstance> attInstances = new ArrayList<AttributeInstance>();
		if (attEntries.length > 0) {	
			for (int i=0; i < attEntries.length; i++) {
				attInstances.add(new AttributeInstance(attEntries[i]));
			}
		}
		return attInstances;			
	}

	/**
	 * Returns the attribute-instance records whose parent-instance field equals the template ID,
	 * or an empty array when the query returns null or nothing.
	 */
	public SimpleEntry[] getSurveyTemplateAttributeInstances(final String templateId) throws Exception {
		SimpleEntry[] attributeInstances = new SimpleEntry[]{};
		String qual = "'" + ATTRIBUTE_PARENT_INSTANCE_ID + "'=\"" + qualValue(templateId) + "\"";
		ArsHelper helper = new ArsHelper(getHelperContext(), ATTRIBUTE_INSTANCE_FORM);
		List attributeList = helper.doGetSimpleEntryList(qual);
		
		if (attributeList != null && attributeList.size() > 0) {
		    attributeInstances = (SimpleEntry[])attributeList.toArray(new SimpleEntry[0]);
		}
		
        if (logger.isDebugEnabled())
            logger.debug(
                    "RemedyHandler: qual ["
                        + qual
                        + "] on form ["
                        + ATTRIBUTE_INSTANCE_FORM
                        + "] resulted in ["
                        + attributeInstances.length
                        + "] entries.");
		
		return attributeInstances;
	}
	
	/**
	 * Checks access by running the lookup under the user's own AR context, so a template the user
	 * cannot read comes back as no match. A missing record and any query error both end in an
	 * Exception carrying NO_ACCESS, with the cause logged at warn level.
	 */
	public void checkAccessToTemplate(UserContext user, String templateInstanceID) throws Exception
	{
		Entry surveyTemplate=null;
		String[] fields = new String[]{REQUESTID_FIELDID};
		ArsPrecisionHelper templateHelper = new ArsPrecisionHelper(user.getArContext());
		try
		{
			surveyTemplate = templateHelper.getFirstEntry(TEMPLATE_FORM, "'" + INSTANCEID_FIELDID + "'=\"" + qualValue(templateInstanceID) + "\"", fields);
			// A bare exception sends the not-found case into the same catch block as query
			// failures, so both are reported the same way.
			if (surveyTemplate == null) throw new Exception();
            if (logger.isDebugEnabled())
                logger.debug(
                    "RemedyHandler: instance id ["
                        + templateInstanceID
                        + "] on form ["
                        + TEMPLATE_FORM
                        + "] successfully retrieved a result. Access is verified");
		} catch(Exception e) {
			logger.warn("User " + user.getUserName() + " has no access to template: " + templateInstanceID, e);
			throw new Exception(NO_ACCESS);
		}
	}
	
	/**
	 * Each survey is broken into pages.  This method retrieves the survey
	 * page that matches the qualification.
	 * 
	 * @param pageQualification The qualification used to find the page.
	 * @return A SimpleEntry of the survey Page.
	 * @throws Exception If not exactly one entry matches the qualification.
	 */
	public SimpleEntry getSurveyPage(String pageQualification) throws Exception {
		SimpleEntry surveyPage=null;
	
		ArsHelper pageHelper = new ArsHelper(getHelperContext(), CONTENTS_HTML_FORM);
		List pageList = pageHelper.doGetSimpleEntryList(pageQualification);
		
		// The page is looked up on the contents-element form, and exactly one match is required.
		if (pageList != null && pageList.size() == 1) {
            if (logger.isDebugEnabled())
                logger.debug(
                    "RemedyHandler: qual ["
                        + pageQualification
                        + "] on form ["
                        + CONTENTS_HTML_FORM
                        + "] resulted in ["
                        + pageList.size()
                        + "] entries.");
			surveyPage = (SimpleEntry)pageList.get(0);
		} else {
            if (logger.isDebugEnabled())
                logger.debug(
                    "RemedyHandler: qual ["
                        + pageQualification
                        + "] on form ["
                        + CONTENTS_HTML_FORM
                        + "] resulted in zero entries.");
			throw new Exception (SURVEY_NOT_FOUND_MESSAGE);
		}
		
		return surveyPage;
	}
	
	public String getTemplateDirectory() {
		return templateDirectory;
	}
	
	public static String getSurveyDirectory() 	{
		return surveyDirectory;
	}
	
	/**
	 * Builds the shared default context through setDefaults the first time it is needed. An
	 * ARException from setDefaults is rethrown, while any other exception is only logged at debug
	 * level. Each call then returns a new HelperContext that wraps getContextCopy of the shared
	 * context with DEFAULT_TCP and DEFAULT_RPC, so settings such as a timezone offset are made on
	 * that returned object.
	 */
	public static HelperContext getDefaultHelperContext() throws ARException {
		if (defaultHelperContext == null) {
			Logger logger = SurveyLogger.getLogger();
			try {
			    if (logger.isDebugEnabled()) logger.debug("RemedyHandler: defaultHelperContext was null.  Trying to set it up.");
				RemedyHandler.setDefaults();
			} catch (ARException ae) {
			    if (logger.isDebugEnabled()) logger.debug("RemedyHandler: failed in setDefaults: " + ae);
			    throw ae;
			} catch (Exception e) {
			    if (logger.isDebugEnabled()) logger.debug("RemedyHandler: failed in setDefaults: " + e);
			}
		}
		HelperContext retVal = new HelperContext(defaultHelperContext.getContextCopy(), RemedyHandler.DEFAULT_TCP, RemedyHandler.DEFAULT_RPC);
		
		return retVal;
	}
	
	/**
	 * Same as the no-argument form, but also sets the given timezone offset on the returned
	 * context.
	 */
	public static HelperContext getDefaultHelperContext(int tzOffset) throws ARException {
		HelperContext hc = getDefaultHelperContext();
		hc.setTimezoneOffset(tzOffset);
		return hc;
	}
	
	public static boolean isPropertiesLoaded()	{
		return propertiesLoaded;
	}
	
	public static String getPropertiesFilePath() {
		return propertiesFilePath;
	}
		
	public String getMaxCharsOnSubmit() 	{
		return maxCharsOnSubmit;
	}
	
	/**
	 * Re-applies this instance's offset on each read, so the context reflects the latest
	 * setTimezoneOffset call. Returns null when no context has been set.
	 */
	public HelperContext getHelperContext() throws ARException {
		if (this.helperContext != null) {
			this.helperContext.setTimezoneOffset(getTimezoneOffset());
		}
		return helperContext;
	}
	
	public void setTemplateDirectory(String templateDirectory) 	{
		RemedyHandler.templateDirectory = templateDirectory;
	}
	
	private static void setSurveyDirectory(String surveyDirectory) {
		RemedyHandler.surveyDirectory = surveyDirectory;
	}
	
	public static void setDefaultHelperContext(HelperContext defaultHelperContext) 	{
		RemedyHandler.defaultHelperContext = defaultHelperContext;
	}
	
	public static void setPropertiesLoaded(boolean propertiesLoaded) 	{
		RemedyHandler.propertiesLoaded = propertiesLoaded;
	}
	
	public static void setPropertiesFilePath(String propertiesFilePath) 	{
		RemedyHandler.propertiesFilePath = propertiesFilePath;
	}
	
	public void setMaxCharsOnSubmit(String maxCharsOnSubmit) 	{
		this.maxCharsOnSubmit = maxCharsOnSubmit;
	}	
	
	public void setHelperContext(HelperContext helperContext) {
		this.helperContext = helperContext;
	}
	
	public static boolean isDefaultUserAdmin() {
		return RemedyHandler.defaultUserIsAdmin;
	}
	
	/**
	 * True only when the API version is at least 7.0, the default user is an admin and
	 * API_IMPERSONATE_USER is on; the server-version test passes for any non-negative version. For
	 * example, API 7.1 with an admin default user and the flag set gives true, while API 6.3 gives
	 * false whatever the rest.
	 */
	public static boolean usesImpersonatedUser() {
		boolean retVal = false;
		if (RemedyHandler.getApiVersion() >= 7.0 &&
			RemedyHandler.getServerVersionNbr() >= 0 &&
			RemedyHandler.isDefaultUserAdmin() &&
			RemedyHandler.API_IMPERSONATE_USER) {
			retVal = true;
		}
		return retVal;
	}
	
	public static double getApiVersion() {
		return RemedyHandler.apiVersion; 
	}
	
	public static double getServerVersionNbr() {
		return RemedyHandler.serverVersion;
	}
	
	public static String getServerVersionString() {
		return RemedyHandler.serverVersionString;
	}
	
	/**
	 * 
	 * @param surveyQualification The qualification to find the customer survey
	 * @return This SimpleEntry of the Customer Survey entry when found
	 * @throws Exception If the Customer Survey entry could not be found.
	 */
	public SimpleEntry getTargetedSurvey(String surveyQualification)
	throws Exception {
	    Profiler.start("RemedyHandler#getTargetedSurvey");
	    
		ArsHelper templateHelper = new ArsHelper(getHelperContext(), CUSTOMER_SURVEY_FORM);
		
		List surveyList = templateHelper.doGetSimpleEntryList(surveyQualification);

		SimpleEntry retVal;
		
		// Exactly one customer survey must match; otherwise SURVEY_NOT_FOUND_MESSAGE is thrown.
		if (surveyList != null && surveyList.size() == 1) {
            if (logger.isDebugEnabled())
                logger.debug(
                    "RemedyHandler: qual ["
                        + surveyQualification
                        + "] on form ["
                        + CUSTOMER_SURVEY_FORM
                        + "] resulted in ["
                        + surveyList.size()
                        + "] entries.");
			retVal = (SimpleEntry)surveyList.get(0);
		} else {
            if (logger.isDebugEnabled())
                logger.debug(
                    "RemedyHandler: qual ["
                        + surveyQualification
                        + "] on form ["
                        + CUSTOMER_SURVEY_FORM
                        + "] resulted in zero entries.");
			throw new Exception(SURVEY_NOT_FOUND_MESSAGE);
		}
		Profiler.stop("RemedyHandler#getTargetedSurvey");
		return retVal;
	}
	
	/**
	 * Queries the form KS_SRV_CustomerSurvey with a field name in the qualification, not the
	 * numeric IDs and the base form used elsewhere. When several records match, the first one
	 * returned is used. When none match, the exception message includes the qualification.
	 */
	public SimpleEntry getCustomerSurveyEntry(final String customerSurveyInstanceId) throws Exception {
	    Profiler.start("RemedyHandler#getCustomerSurveyEntry");
	    
	    final ArsHelper helper = new ArsHelper(getHelperContext(), "KS_SRV_CustomerSurvey");
	    final String qualification = "'CustomerSurveyInstanceId'=\"" + qualValue(customerSurveyInstanceId) + "\"";
	    final List<SimpleEntry> customerSurveys = helper.doGetSimpleEntryList(qualification);
	    if (customerSurveys == null || customerSurveys.size() == 0) {
	        throw new Exception("Unable to locate KS_SRV_CustomerSurvey record using the qualification: " + qualification);
	    }
	    
        if (logger.isDebugEnabled()) {
            logger.debug("RemedyHandler: qual ["
                + qualification
                + "] on form [KS_SRV_CustomerSurvey] resulted in ["
                + customerSurveys.size()
                + "] results.");
        }
        
        Profiler.stop("RemedyHandler#getCustomerSurveyEntry");
        return customerSurveys.get(0);
	}
	
	/**
	 * Maps a customer survey request ID (field 1) to its instance ID (field 179), requesting only
	 * that one field. A missing record throws.
	 */
	public String getCustSurveyInstanceId(final String entryId) throws Exception {
		final ArsPrecisionHelper aph = new ArsPrecisionHelper(getHelperContext().getContext());
		final String[] field = {INSTANCEID_FIELDID};
		final String qual = "'" + REQUESTID_FIELDID + "'=\"" + qualValue(entryId) + "\"";

		final SimpleEntry entry = aph.getFirstSimpleEntry(CUSTOMER_SURVEY_FORM, qual, field);
		if (entry == null) {
            if (logger.isDebugEnabled())
                logger.debug(
                    "RemedyHandler: request id ["
                        + entryId
                        + "] on form ["
                        + CUSTOMER_SURVEY_FORM
                        + "] retrieved no result.");
			throw new Exception("Entry Not Found Getting CSRV on submit");
		}
        if (logger.isDebugEnabled())
            logger.debug(
                "RemedyHandler: request id ["
                    + entryId
                    + "] on form ["
                    + CUSTOMER_SURVEY_FORM
                    + "] successfully retrieved a result.");
		return entry.getEntryFieldValue(INSTANCEID_FIELDID);
	}

	/**
	 * Reads every user-message record whose status is "Active", using the default context. The
	 * returned list may be null or empty when nothing matches.
	 */
	public static  List loadMessages() throws Exception {
		Logger logger = SurveyLogger.getLogger();
		
		ArsHelper messageHelper = new ArsHelper(getDefaultHelperContext(), SURVEY_USER_MESSAGES_FORM);
		String errorPageQualification = "'" + STATUS_FIELDID + "'=\"Active\"";
		List errorPagesList = messageHelper.doGetSimpleEntryList(errorPageQualification);
		if (logger.isDebugEnabled()) {
        	if (errorPagesList != null && errorPagesList.size() > 0) {
        	    logger.debug(
    						"RemedyHandler: qual ["
    					   + errorPageQualification
    					   + "] on form ["
    					   + SURVEY_USER_MESSAGES_FORM
    					   + "] resulted in ["
    					   + errorPagesList.size()
    					   + "] results.");	
        	} else {
    			logger.debug(
    						"RemedyHandler: qual ["
    							+ errorPageQualification
    							+ "] on form ["
    							+ SURVEY_USER_MESSAGES_FORM
    							+ "] resulted in zero results.");		
        	}
		}
		
		return errorPagesList;
	}
	
	/**
	 * Selects the attachment records tied to this template: the form-ID field must equal the
	 * template instance ID and the form-name field must name the survey template form.
	 * deploySurvey takes this list and downloads each file.
	 */
	public List loadResources(String surveyInstanceID) throws Exception {
		String qual = "'" + ATTACHMENTFORMID_FIELDID + "'=\"" + qualValue(surveyInstanceID) + "\""
		 + " AND '" + ATTACHMENTFORM_FIELDID + "'=\"" + SURVEY_TEMPLATE_FORM + "\"";
		 
		 ArsHelper templateHelper = new ArsHelper(getHelperContext(), RESOURCES_FORM);
		 
		 List tempList = templateHelper.doGetSimpleEntryList(qual);
		 if (logger.isDebugEnabled()) {
			 if (tempList != null && tempList.size() > 0) {
				 logger.debug(
							 "RemedyHandler: qual ["
							+ qual
							+ "] on form ["
							+ RESOURCES_FORM
							+ "] resulted in ["
							+ tempList.size()
							+ "] results.");
			 } else {
				 logger.debug(
							 "RemedyHandler: qual ["
								+ qual
								+ "] on form ["
								+ RESOURCES_FORM
								+ "] resulted in zero results.");
			 }
		 }
		 
		 return tempList; 
	}	

	/**
	 * Decides whether to redeploy a template's files, downloads each attachment into a directory
	 * named after the template, then drops that template's cached pages, questions and dynamic
	 * text so they are read again. Without isDoingDeployNow, the template's last-modified date on
	 * the server is compared with the date recorded in templateChangeDateTimes.
	 */
	public void deploySurvey(String surveyTemplateID, String surveyTemplateRequestID, List resources, boolean isDoingDeployNow) throws Exception {
		
		if (templateChangeDateTimes == null) {
			templateChangeDateTimes = new HashMap();
		}
		boolean doDeployment = false;
		if (isDoingDeployNow) {
		    if (logger.isDebugEnabled()) logger.debug("Doing immediate deployment for template: " + surveyTemplateID);
			doDeployment = true;
		} else {
			ArsPrecisionHelper helper = new ArsPrecisionHelper(getHelperContext().getContext());
			helper.setTimezoneOffset(0);
			Date chgDateTime = null;
			if (surveyTemplateRequestID != null) {
				// When the request ID is known, the last-modified date is read directly by request
				// ID; otherwise the template is looked up by instance ID below. Either way the
				// text is parsed with the pattern MM/dd/yyyy HH:mm:ss, so a date in another format
				// throws ParseException.
				String modifiedDate = helper.getSimpleFieldValue(TEMPLATE_FORM, "'" + REQUESTID_FIELDID + "'=\"" + qualValue(surveyTemplateRequestID) + "\"", RemedyHandler.LASTMODIFIED_DATE_FIELDID);
				if (modifiedDate != null) {
					DateFormat serverDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
					chgDateTime = serverDateFormat.parse(modifiedDate);
				}
			} else {
				String qual = "'" + INSTANCEID_FIELDID + "'=\"" + qualValue(surveyTemplateID) + "\"";
				String[] fieldID = {RemedyHandler.LASTMODIFIED_DATE_FIELDID};
				SimpleEntry[] templateResult = helper.getSimpleEntryList(TEMPLATE_FORM, qual, fieldID);
				if (templateResult != null && templateResult.length > 0) {
						if (logger.isDebugEnabled()) logger.debug("RRemedyHandler: qual ["
									+ qual
									+ "] on form ["
									+ TEMPLATE_FORM
									+ "] resulted in ["
									+ templateResult.length
									+ "] results.");
					SimpleEntry se = templateResult[0];
					if (se != null) {
						DateFormat serverDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
						chgDateTime = serverDateFormat.parse(se.getEntryFieldValue(RemedyHandler.LASTMODIFIED_DATE_FIELDID));
					}
				} else {
						if (logger.isDebugEnabled()) logger.debug("RemedyHandler: qual ["
									+ qual
									+ "] on form ["
									+ TEMPLATE_FORM
									+ "] resulted in zero results.");
				}
			}
			// The first call for a template always deploys and records the date. Later calls
			// deploy only when the server date is strictly after the recorded one, and that newer
			// date then replaces it.
			if (!templateChangeDateTimes.containsKey(surveyTemplateID)) {
				templateChangeDateTimes.put(surveyTemplateID, chgDateTime);
				doDeployment = true;
				if (logger.isDebugEnabled()) {
				    logger.debug("Forced first time deployment for template: " + surveyTemplateID);
				}
			} else {
				Date savedChgDate = (Date)templateChangeDateTimes.get(surveyTemplateID);
				if (savedChgDate.before(chgDateTime)) {
					templateChangeDateTimes.put(surveyTemplateID, chgDateTime);
					doDeployment = true;
					if (logger.isDebugEnabled()) {
						logger.debug("Change detected for template: " + surveyTemplateID + ", deployment triggered.");
					}
				}
			}
		}
		// The surveys directory is created with mkdir, which creates only the last path element.
		File surveyDir = new File(FULL_PATH_TO_SURVEYS);
		if (!surveyDir.exists()) {
			surveyDir.mkdir();
		}
		NameID schemaID = new NameID(RESOURCES_FORM);
		String fullPath = FULL_PATH_TO_SURVEYS  + surveyTemplateID;
		File resourceDirectory = new File(fullPath);
		
		if (!resourceDirectory.exists()) {
			// If the per-template directory cannot be created, deployment is cancelled even when a
			// change was found, and the caches are left as they are.
			if (!resourceDirectory.mkdir()) {
				logger.info("Failed to create Deploy Dir ["+fullPath+"], check permission levels of directory structures");
				doDeployment = false; //do not deploy if we cant make a directory
			}
		}					
		if (doDeployment) {
			if (resources == null || resources.size() == 0) {
				logger.info("There were no attachments to deploy for template: " + surveyTemplateID);
			} else {
				logger.info("Deploying attachments to web server for template: " + surveyTemplateID);
				Iterator iterator=resources.iterator();
	
				while (iterator.hasNext())   {
					SimpleEntry resourceEntry = (SimpleEntry)iterator.next();
					// Each attachment is fetched by its entry ID from the attachment field of the
					// resources form. ARGetEntryBlob receives the AttachmentInfo whose value is
					// the template directory plus the stored file name.
					EntryID entryID = new EntryID(resourceEntry.getEntryId());
					long fid = Long.parseLong(ATTACHMENTFILE_FIELDID);
					FieldID fieldID = new FieldID(fid);
					String filename = resourceEntry.getEntryFieldValue(ATTACHMENT_FILENAME_FIELDID);		
					// strip a trailing linefeed from the filename value
					if (filename.endsWith("\n")) filename = filename.substring(0,filename.length()-1);
					AttachmentInfo attachment = new AttachmentInfo(filename, 0,0,"");
					String attachmentName = resourceDirectory.getPath() + File.separatorChar + filename;
					attachment.setValue(attachmentName);
					Util.ARGetEntryBlob(getHelperContext().getContext(), schemaID, entryID,fieldID,attachment);
				}
			}			
			//Clear Page, Question, and Dynamic Text caches.
			pageCache.remove(surveyTemplateID);
			// Page keys are removed one at a time first; if that iteration throws, clear() empties
			// the page map instead. The template's entry is then removed from questionCache as
			// well.
			final Map pageMap = (Map) questionCache.get(surveyTemplateID);
			if (pageMap != null) {
			    final Iterator pageKItr = pageMap.keySet().iterator();
			    try {
			        while (pageKItr.hasNext()) {
			            pageMap.remove(pageKItr.next());
			        }
			    } catch (Exception e) {
			        logger.debug("Exception clearing the pageMap cache: " + e);
			        pageMap.clear();
			    }
			}
			questionCache.remove(surveyTemplateID);
			// Keys are copied into an array first so that removals do not disturb iteration.
			// Dynamic-text keys have the form "templateId|pageId", and every key whose text starts
			// with the template ID is removed.
			final Object[] allKeys = dynamicTextCache.keySet().toArray();
			String tempKey = "";
			for (int kp = 0; kp < allKeys.length; kp++) {
			    tempKey = (String) allKeys[kp];
			    if (tempKey.startsWith(surveyTemplateID) && dynamicTextCache.containsKey(tempKey)) {
			        dynamicTextCache.remove(tempKey);
			    }
			}
		}
	}	
	
	
	/**
	 * Returns the string form of a newly created java.rmi.dgc.VMID.
	 */
	public String retrieveNewGUID() throws Exception {
		VMID idGen = new VMID();
		return idGen.toString();
	}
	
	
	/**
	 * An entry that already has an entry ID is written with the default context, and a new entry
	 * with the user's context; the chosen user is logged at info level. Returns the entry ID that
	 * doSetSimpleEntry produces with its flag set to true.
	 */
	public String submitSurveyBase(SimpleEntry customerSurveyBaseEntry) throws Exception {
	    Profiler.start("RemedyHandler#submitSurveyBase");
		String submitToForm = SUBMIT_TO_FORM;
		HelperContext helperContext = null;	
		if (customerSurveyBaseEntry.getEntryId() != null && customerSurveyBaseEntry.getEntryId().trim().length() > 0) {
			helperContext=getDefaultHelperContext();
			logger.info("RemedyHandler::submitSurveyBase - customerSurveyBaseEntry.getEntryId(): "+customerSurveyBaseEntry.getEntryId());
			logger.info("RemedyHandler::submitSurveyBase - helperContext from RemedyHandler.getDefaultHelperContext(): "+helperContext.getUserName());
		} else {
			helperContext=getHelperContext();
			logger.info("RemedyHandler::submitSurveyBase - helperContext from RemedyHandler.getHelperContext(): "+helperContext.getUserName());
		}
		
		ArsHelper baseHelper = new ArsHelper(helperContext, submitToForm);
		customerSurveyBaseEntry.setSchemaName(submitToForm);
		String entryID = baseHelper.doSetSimpleEntry(customerSurveyBaseEntry, true);
		Profiler.stop("RemedyHandler#submitSurveyBase");
		return entryID;
	}
	
	
	/**
	 * Saves a single answer entry through the caller's helper and returns the resulting entry ID.
	 */
	public String submitAnswers(ArsHelper baseHelper, SimpleEntry answerEntry) throws Exception {
		
		return baseHelper.doSetSimpleEntry(answerEntry, true);
		
	}
	
	
	public void submitAnswers(ArsHelper threadHelper, Map answers) throws Exception {
		if (answers == null || answers.isEmpty()) {
			return; 
		}
		
		// Builds an answer entry for each answer; the entries are not submitted.
		Iterator answerIt = answers.entrySet().iterator();
		while (answerIt.hasNext()) {
			SimpleEntry answerEntry = new SimpleEntry();
			answerEntry.setSchemaName("KS_SRV_SurveyAnswer");
			answerEntry.setEntryItems(new Hashtable());
			
			answerIt.next();
			
			answerEntry.setEntryFieldValue("CustomerSurveyInstanceId", "guid");
			answerEntry.setEntryFieldValue("SurveyInstanceId", "template_guid");
			answerEntry.setEntryFieldValue("FullAnswer", "answer");
			answerEntry.setEntryFieldValue("ShortAnswer", "answer_truncated_to_254");
			
		}
		
		
	}
	
	/**
	 * Updates the customer survey record with the given request ID, setting its action field to
	 * "GetScores" and its status to "2" in one write.
	 */
	public void setSurveyToCompleted(String customerSurveyRequestID) throws Exception {

		ArsHelper scoringHelper = new ArsHelper(getHelperContext(), CUSTOMER_SURVEY_FORM);

		SimpleEntry surveyEntryTriggerScoring = new SimpleEntry(CUSTOMER_SURVEY_FORM, customerSurveyRequestID);
		surveyEntryTriggerScoring.setEntryFieldValue(ACTIONONE_FIELDID, "GetScores");
		surveyEntryTriggerScoring.setEntryFieldValue(STATUS_FIELDID, "2");
		
		scoringHelper.doSetSimpleEntry(surveyEntryTriggerScoring);		
		
	}	
	
	/**
	 * Copies every field ID and value in fieldMap onto an update of the customer survey record
	 * with the given request ID, using the caller's context. Every value must be a String or the
	 * cast fails.
	 */
	public void runPostAnswerSubmit(HelperContext helperContext, String customerSurveyRequestID, HashMap fieldMap) throws Exception {
	    final ArsHelper submitHelper = new ArsHelper(helperContext, CUSTOMER_SURVEY_FORM);
	    final SimpleEntry baseEntry = new SimpleEntry(CUSTOMER_SURVEY_FORM, customerSurveyRequestID);
	    final Iterator it = fieldMap.keySet().iterator();
	    while (it.hasNext()) {
	        String fieldId = (String) it.next();
	        baseEntry.setEntryFieldValue(fieldId, (String) fieldMap.get(fieldId));
	    }
	    	    	    
	    submitHelper.doSetSimpleEntry(baseEntry);
	}
	
	
	/**
	 * Logs in with credentials from the request parameters, using the configured defaults for
	 * anything not supplied. If that login fails with an ARException, properties are reloaded from
	 * the properties file and a second login is tried as ALTERNATE_USER on the same server and
	 * ports. Any failure of the second attempt becomes an Exception with the message "LOGIN
	 * FAILED".
	 */
	public void initialize(Map parameterMap) throws Exception {
		String usr=RemedyHandler.DEFAULT_USER;
		String pwd=RemedyHandler.DEFAULT_PWD;
		String server=RemedyHandler.DEFAULT_SERVER;
		int tcp=RemedyHandler.DEFAULT_TCP;
		int rpc=RemedyHandler.DEFAULT_RPC;
		
		// The password is taken from the parameters only when a user is also given there, so a
		// supplied user name is never paired with the default password.
		if (parameterMap.get(ParameterHandler.USER_PARAM) != null) {
			usr=parameterValue(parameterMap.get(ParameterHandler.USER_PARAM));
			pwd=parameterValue(parameterMap.get(ParameterHandler.PWD_PARAM));
		}
		
		if (parameterMap.get(ParameterHandler.SERVER_PARAM) != null) {
			server=parameterValue(parameterMap.get(ParameterHandler.SERVER_PARAM));
		}
		
		try {
			HelperContext helperContext=new HelperContext(usr, pwd, server, tcp, rpc);
			if (!RemedyHandler.API_IMPERSONATE_USER) {
				helperContext.setClientType(RemedyHandler.DEFAULT_CLIENT_TYPE);
			}
			setHelperContext(helperContext);
			// The survey directory is set before login, so it is set even when the login below
			// fails.
			setSurveyDirectory(RemedyHandler.SURVEY_DIRECTORY);
			
			getHelperContext().login();
		} catch (ARException e) {
			loadProperties(RemedyHandler.getPropertiesFilePath());
			
			try {
				helperContext=new HelperContext(ALTERNATE_USER, ALTERNATE_PWD, server, tcp, rpc);
				if (!RemedyHandler.API_IMPERSONATE_USER) {
					helperContext.setClientType(RemedyHandler.DEFAULT_CLIENT_TYPE);
				}
				setHelperContext(helperContext);
				if (logger.isDebugEnabled()) logger.debug("RemedyHandler: Alternate user ["+ALTERNATE_USER+"] logged in.");
				getHelperContext().login();
			} catch (Exception e2) {
				e2.printStackTrace();
				throw new Exception("LOGIN FAILED");
			}
		}	
	}
	
	// A request's parameter map holds String[] values; ImportTemplateServlet's map holds Strings.
	private static String parameterValue(Object value) {
		return value instanceof String[] ? ((String[]) value)[0] : (String) value;
	}
	
	/**
	 * Logs in with a default context. The first call also builds the shared default context
	 * through setDefaults.
	 */
	public void initialize() throws Exception {
			getDefaultHelperContext().login();
			if (logger.isDebugEnabled()) logger.debug("Initializing Remedy Connection.  \n Logging in to" + DEFAULT_SERVER	+ " Port: " + DEFAULT_TCP + " RPC: " + DEFAULT_RPC + "\n Survey Web User: " + DEFAULT_USER	+ "\n Server Version: " + serverVersion +"\n API Version: " + apiVersion);
	}
	
	/**
	 * Builds and stores the shared default context and logs it in. It then records whether that
	 * user is an admin, the API version, the server version and the submitter mode. The context is
	 * stored before getDefaultHelperContext is called here, so that call does not run setDefaults
	 * again.
	 */
	protected static void setDefaults() throws ARException, Exception {
		HelperContext dfHelperContext = new HelperContext(DEFAULT_USER, DEFAULT_PWD, DEFAULT_SERVER, DEFAULT_TCP, DEFAULT_RPC);
		if (!API_IMPERSONATE_USER) {
			dfHelperContext.setClientType(DEFAULT_CLIENT_TYPE);
		}
		RemedyHandler.setDefaultHelperContext(dfHelperContext);
		getDefaultHelperContext().login();
		defaultUserIsAdmin = SurveyUtilities.isAdminUser(getDefaultHelperContext());
		apiVersion = VersionUtils.getApiVersionNumber();
		// server version and submitter mode
		int[] serverConstants = {4, 33};
		final ServerInfo[] serverInfo = Util.ARGetServerInfo(getDefaultHelperContext().getContext(), serverConstants);
		
		final String serverVersion = serverInfo[0].getValue().toString();
		// A version string such as "7.5.00" splits on dots; "7.5" becomes serverVersion and the
		// full string becomes serverVersionString.
		final String[] sv = serverVersion.split("\\.");
		RemedyHandler.serverVersionString = serverVersion;
		RemedyHandler.serverVersion = Double.parseDouble(sv[0] + "." + sv[1]);
		
		final String submitterMode = serverInfo[1].getValue().toString();
		// Only the value "2" switches the mode; any other reported value leaves SUBMITTER_MODE as
		// it was.
		if ("2".equals(submitterMode)) {
		    SUBMITTER_MODE = "CHANGEABLE";
		}
	}
	

	/**
	 * The derived paths are set on every call, even with empty properties; all other settings are
	 * read only from a non-empty set. Numeric settings that are missing or not numbers fall back
	 * to defaults, because Integer.parseInt throws NumberFormatException for null as well as for
	 * bad text.
	 */
	public static void loadProperties(Properties properties) throws Exception {
		FULL_PATH_TO_CONTEXT = SurveyUtilities.CONTEXT_BASE_PATH;
		SURVEY_DIRECTORY = "surveys" + "/";
		FULL_PATH_TO_SURVEYS = FULL_PATH_TO_CONTEXT + RemedyHandler.SURVEY_DIRECTORY + File.separator;
		LOG_FILE_NAME = FULL_PATH_TO_CONTEXT + "logs" + File.separator + "kslog.log";	
		POLLER_LOG_FILE_NAME = FULL_PATH_TO_CONTEXT + "logs" + File.separator + "poller.log";
		TASK_LOG_FILE_NAME = FULL_PATH_TO_CONTEXT + "logs" + File.separator + "task.log";
		
		if (properties != null && properties.size() > 0)	{
			// DEFAULT_LOG_LEVEL becomes null when the key is absent, replacing its initial
			// "DEBUG".
			RemedyHandler.DEFAULT_LOG_LEVEL = properties.getProperty("DEFAULT_LOG_LEVEL");
			try {
				RemedyHandler.MAX_LOG_SIZE = Integer.parseInt(properties.getProperty("MAX_LOG_SIZE"));
			} catch (NumberFormatException e) {
				RemedyHandler.MAX_LOG_SIZE = 1048576; // 1 MB
			}
			
			if (properties.containsKey("LOGGING_PROPERTY_FILE")) {
				RemedyHandler.LOGGING_PROPERTY_FILE = properties.getProperty("LOGGING_PROPERTY_FILE");
			}
			
			// Only the presence of the key matters; its value is ignored.
			if (properties.containsKey("INITIAL_STARTUP")) {
			    RemedyHandler.INITIAL_STARTUP = "true";
			} else {
			    RemedyHandler.INITIAL_STARTUP = "false";
			}
			
			RemedyHandler.ENCRYPT_PASSWORD = properties.getProperty("ENCRYPT_PASSWORD");
			RemedyHandler.ENCRYPTION_SEED = properties.getProperty("ENCRYPTION_SEED");
			
			RemedyHandler.CONFIG_ADMIN_USER = properties.getProperty("CONFIG_ADMIN_USER");
			if (CONFIG_ADMIN_USER == null || CONFIG_ADMIN_USER.length() == 0) {
			    CONFIG_ADMIN_USER = "admin";
			}
			String pwd = properties.getProperty("CONFIG_ADMIN_PWD");
			if (pwd == null || pwd.length() == 0) {
			    pwd = "admin";
			}
			// The admin password is always treated as encrypted (flag "true"), while DEFAULT_PWD
			// and ALTERNATE_PWD follow ENCRYPT_PASSWORD. ENCRYPT_PASSWORD and ENCRYPTION_SEED are
			// read above so that they are set before these calls.
			RemedyHandler.CONFIG_ADMIN_PWD = SurveyUtilities.determinePassword(pwd, "true" , ENCRYPTION_SEED, "CONFIG_ADMIN_PWD");
			
			pwd = properties.getProperty("DEFAULT_PWD");
			RemedyHandler.DEFAULT_PWD =SurveyUtilities.determinePassword(pwd, ENCRYPT_PASSWORD, ENCRYPTION_SEED, "DEFAULT_PWD");
			
			pwd = properties.getProperty("ALTERNATE_PWD");
			RemedyHandler.ALTERNATE_PWD = SurveyUtilities.determinePassword(pwd, ENCRYPT_PASSWORD, ENCRYPTION_SEED, "ALTERNATE_PWD");

			RemedyHandler.DEFAULT_SERVER = properties.getProperty("DEFAULT_SERVER");
			RemedyHandler.DEFAULT_USER = properties.getProperty("DEFAULT_USER");
			RemedyHandler.ALTERNATE_USER = properties.getProperty("ALTERNATE_USER");
			RemedyHandler.MAX_CHARS_ON_SUBMIT = properties.getProperty("MAX_CHARS_ON_SUBMIT");
			RemedyHandler.SSO_ADAPTER_CLASS = properties.getProperty("SSO_ADAPTER_CLASS");
			RemedyHandler.SSO_ADAPTER_PROPERTIES = properties.getProperty("SSO_ADAPTER_PROPERTIES");
			RemedyHandler.USE_SSO_FOR_CONSOLES = properties.getProperty("USE_SSO_FOR_CONSOLES");
			RemedyHandler.SSO_CONSOLE_URL = properties.getProperty("SSO_CONSOLE_URL");
			
			try {
				RemedyHandler.DEFAULT_TCP = Integer.parseInt(properties.getProperty("DEFAULT_TCP"));
			} catch (NumberFormatException e) {
				RemedyHandler.DEFAULT_TCP = 0;
			}
			try {
				RemedyHandler.DEFAULT_RPC = Integer.parseInt(properties.getProperty("DEFAULT_RPC"));
			} catch (NumberFormatException e) {
				RemedyHandler.DEFAULT_RPC = 0;
			}
			// DEFAULT_RPC is parsed before this point because this fallback copies its value.
			try {
				RemedyHandler.ANSWER_THREAD_RPC = Integer.parseInt(properties.getProperty("ANSWER_THREAD_RPC"));
			} catch (NumberFormatException e) {
				RemedyHandler.ANSWER_THREAD_RPC = RemedyHandler.DEFAULT_RPC;
			}
			
			try {
			    RemedyHandler.API_CONNECTION_LIMIT = Integer.parseInt(properties.getProperty("API_CONNECTION_LIMIT"));
			} catch(Exception e) {
			    // The fallback of 80 is written back into the properties, so getProperties later
			    // shows the limit in use.
			    RemedyHandler.API_CONNECTION_LIMIT = 80;
			    properties.setProperty("API_CONNECTION_LIMIT", String.valueOf(RemedyHandler.API_CONNECTION_LIMIT));
			}
			
			try {
			    // Boolean.parseBoolean returns false for null and for any text other than "true"
			    // (ignoring case), so a missing or misspelled value turns impersonation off.
			    RemedyHandler.API_IMPERSONATE_USER = Boolean.parseBoolean(properties.getProperty("API_IMPERSONATE_USER"));
			} catch(Exception e) {
			    RemedyHandler.API_IMPERSONATE_USER = false;
			}
			
			try {
				RemedyHandler.MAP_FIELDS_COUNT = Integer.parseInt(properties.getProperty("MAP_FIELDS_COUNT"));
			} catch (NumberFormatException e) {
				RemedyHandler.MAP_FIELDS_COUNT = 128;
			}
			
			if (properties.containsKey("CREATOR_SLEEP_DELAY")) {
				try {
					// Configured in seconds: a value of 5 is stored as 5000.
					RemedyHandler.CREATOR_SLEEP_DELAY = Integer.parseInt(properties.getProperty("CREATOR_SLEEP_DELAY")) * 1000;
				} catch (NumberFormatException e) {
					RemedyHandler.CREATOR_SLEEP_DELAY = 0;
				}
			}
			
			if (properties.containsKey("WSURL")) {
				RemedyHandler.WSURL = properties.getProperty("WSURL");
			}			
			
			if (properties.containsKey("POLLER_QUERY")) {
				RemedyHandler.POLLER_QUERY = properties.getProperty("POLLER_QUERY");
			}			
			
			if (properties.containsKey("MAX_CACHE_SIZE")) {
				try {
					// Only positive numbers replace the cap; zero, negative numbers and bad text
					// keep the current MAX_CACHE_SIZE.
					int tempVal = Integer.parseInt(properties.getProperty("MAX_CACHE_SIZE"));
					if (tempVal > 0) {
						MAX_CACHE_SIZE = tempVal;
					}
				} catch (Exception e) {}
			} 
			
			// These run after every value is assigned, so getProperties and the logger reset work
			// with the complete configuration.
			setPropertiesLoaded(true);
			loadedProperties = properties;
			SurveyLogger.resetLogger();
		}
	}
	
	/**
	 * Records the path, writes the InitialProperties defaults to it when no file exists, then
	 * reads and applies it. A file that cannot be created or read raises an Exception naming the
	 * path.
	 */
	protected static void loadProperties(String propertiesFilePath) throws Exception {
		setPropertiesFilePath(propertiesFilePath);
		File propertiesFile = new File(propertiesFilePath);
		if (!propertiesFile.exists()) {
		     Properties p = InitialProperties.getInitialProperties();
		     if (!storeProperties(p, propertiesFilePath)) {
		         throw (new Exception("File [" + propertiesFilePath + "] could not be created."));
		     }
		}
		if (propertiesFile.canRead()) {
			Properties properties = new Properties();
			properties.load(new FileInputStream(propertiesFile));
			loadProperties(properties);
		} else {
			throw (new Exception("File [" + propertiesFilePath + "] could not be opened."));
		}
	}
	
	/**
	 * Writes the properties with no header comment and returns whether that succeeded. A failure
	 * is printed to standard output rather than thrown.
	 */
	private static boolean storeProperties(Properties properties , String propertiesFilePath) {
	    boolean retVal = false;
	    File propertiesFile = null;
	    try {
		    propertiesFile = new File(propertiesFilePath);
		    FileOutputStream fos = new FileOutputStream(propertiesFile);
		    properties.store(fos, null);
		    fos.close();
		    retVal = true;
	    } catch (Exception e) {
	        System.out.println("Failed saving the properties file: " + propertiesFile.getAbsolutePath());
	    }
	    return retVal;
	}
	
	/**
	 * "New" and "Active" count as open. The comparison is case-sensitive, and status must not be
	 * null.
	 */
	public static boolean isOpenTemplate(String status) {
		if ((status.equals("New")) || (status.equals("Active"))) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Only the exact text "Inactive" counts as inactive.
	 */
	public static boolean isInactiveTemplate(String status) {
		if ((status.equals("Inactive"))) {
			return true;
		} else {
			return false;
		}
	}	
	
	/**
	 * "New", "Sent" and "In Progress" count as open survey instances; every other status is
	 * closed.
	 */
	public static boolean isOpenSurveyInstance(String status) {
		if ((status.equals("New")) || (status.equals("Sent")) || (status.equals("In Progress"))) {
			return true;
		} else {
			return false;
		}
	}	
	

	
	/**
	 * Returns the instance IDs of the template's questions whose transient field equals
	 * "transient". The list stays empty when transient fields are not supported, and also when the
	 * query throws, because errors are swallowed.
	 */
	public List getSurveyTransientQuestions(String templateInstanceId) {
		List transientQuestions = new ArrayList();
		
		if (supportForTransientFields) {
			String qual = "'SurveyInstanceID'=\"" + qualValue(templateInstanceId) + "\"";
			qual += " AND '" + SURVEY_QUESTION_TRANSIENT_ID + "'=\"transient\"";
			String[] includeFields = {INSTANCEID_FIELDID};
			try {
				ArsPrecisionHelper helper = new ArsPrecisionHelper(getHelperContext());
				SimpleEntry[] entries = helper.getSimpleEntryList(SURVEY_QUESTIONS_FORM, qual, includeFields);
				
				for (int i = 0; i < entries.length; i++) {
					transientQuestions.add(entries[i].getEntryFieldValue(INSTANCEID_FIELDID));
				}
			} catch (Exception e) {}
		}
		
		return transientQuestions;
	}	
	
	/**
	 * Reads the page's question list from PageCache; an unknown page gives an empty list.
	 */
	public List<SimpleEntry> getPageQuestionEntries(final String templateInstanceId, final String pageInstanceId) throws Exception {
	    Profiler.start("RemedyHandler#getPageQuestionEntries");
	    List<SimpleEntry> pageQuestionList = new ArrayList<SimpleEntry>();
	    
	    final Page page = PageCache.getPageByInstanceId(templateInstanceId, pageInstanceId);
	    if (page != null) {
    		pageQuestionList = page.getPageQuestionsList();
	    }
	    
	    Profiler.stop("RemedyHandler#getPageQuestionEntries");
	    return pageQuestionList;
	}
	
	/**
	 * Looks up questionCache (template, then page, then list) and calls getPageQuestionEntries on
	 * a miss, then stores the result. A String stored under the template counts as a miss and is
	 * replaced by a new page map.
	 */
	public List getQuestionEntries(final String templateInstanceId, final String pageInstanceID) throws Exception {
		Map retPageMap = null;
		if (questionCache.containsKey(templateInstanceId)) {
		    if (questionCache.get(templateInstanceId) instanceof String) {
		    	retPageMap = null;
		    } else {
		    	retPageMap = (Map) questionCache.get(templateInstanceId);
		    }
		}
		List pageQuestionList = null;
		if (retPageMap != null && retPageMap.containsKey(pageInstanceID)) {
		    pageQuestionList = (List) retPageMap.get(pageInstanceID);
		} 
		
		if (!questionCache.containsKey(templateInstanceId) || retPageMap == null || pageQuestionList == null) {
    		pageQuestionList = getPageQuestionEntries(templateInstanceId, pageInstanceID);
		    
		    // Eviction removes the first key that the HashMap's iterator returns, which is an
		    // arbitrary template rather than the oldest. With MAX_CACHE_SIZE 200, a map holding
		    // 201 keys drops to 200 before the put, so it never exceeds 201 entries.
		    if (questionCache.size() > MAX_CACHE_SIZE) {
		        final String key = (String) questionCache.keySet().iterator().next();
		        questionCache.remove(key);
		    }
		    
		    if (retPageMap == null) {
		        retPageMap = new HashMap(3);
		    }
		    retPageMap.put(pageInstanceID, pageQuestionList);
		    
		    questionCache.put(templateInstanceId, retPageMap);
		}
		return pageQuestionList;
	}
	
	/**
	 * Replaces each $id$ token in a qualification with a value. The text is split on "$" with the
	 * delimiters kept, so '179'="$179$" yields the tokens '179'=", $, 179, $ and ". A numeric
	 * token after a "$" is taken as a field ID. For a customer survey base entry the value comes
	 * from that page's answers in AnswerCache, matched by map number; for any other entry it is
	 * the entry's own field value.
	 */
	private String replaceFieldIdsInQual(SimpleEntry baseFormEntry, String qualifier) {
	    String fieldValue = "";
	    String openDollar = "$";
	    StringTokenizer tokens = new StringTokenizer(qualifier, openDollar, true);
	    
	    while(tokens.hasMoreTokens()) {
	        String thisToken = tokens.nextToken();
	        // The closing "$" of one token is itself read as an opening one, so the text after it
	        // is also tested; non-numeric text is skipped by the continue below.
	        if (thisToken.equals(openDollar) && tokens.hasMoreTokens()) {
	            String possibleId = tokens.nextToken();

	            try {
	                Long.parseLong(possibleId);
	            } catch (NumberFormatException nfe) {
	                continue;
	            }

	            Map cachedPageAnswers = null;
                // The answer cache is read again for every ID token. A lookup failure becomes a
                // RuntimeException naming the page.
                if (RemedyHandler.CUSTOMER_SURVEY_FORM.equals(baseFormEntry.getSchemaName())) {
	                final String templateId = baseFormEntry.getEntryFieldValue(RemedyHandler.SURVEYTEMPLATE_INSTANCEID_FIELDID);
	                final String submissionId = baseFormEntry.getEntryFieldValue(RemedyHandler.INSTANCEID_FIELDID);
	                final String pageId = baseFormEntry.getEntryFieldValue(RemedyHandler.PAGEINSTANCEID_FIELDID);
	                
	                try {
		                SubmissionPageAnswers submissionPageAnswers = AnswerCache.getSubmissionPageAnswers(templateId, submissionId, pageId);
		                cachedPageAnswers = new LinkedHashMap();
		                for (Answer answer : submissionPageAnswers.getAnswers()) {
		                	cachedPageAnswers.put(answer.getQuestionInstanceId(), answer.toSimpleEntry());
		                }
	                } catch (Exception e) {
	                	throw new RuntimeException("There was a problem retrieving page questions for page: " + pageId, e);
	                }
	            }
	            
	            if (cachedPageAnswers != null) {
	            	// For a customer survey entry, an ID with no matching cached answer is
	            	// replaced by an empty string, not by the entry's own field value.
	            	fieldValue = "";
					final List answerList = new ArrayList();
					answerList.addAll(cachedPageAnswers.values());
	            	final Iterator cacheIt = answerList.iterator();
	            	while (cacheIt.hasNext()) {
	            		final SimpleEntry cachedAnswer = (SimpleEntry) cacheIt.next();
	            		try {
	            			// A cached answer with map number 5 matches token 700004005. Answers
	            			// whose map number is not numeric are skipped.
	            			long id = Long.parseLong(cachedAnswer.getEntryFieldValue("700001123")) + 700004000L;
	            			String fieldMapId = String.valueOf(id);
	            			if (possibleId.equals(fieldMapId)) {
	            				fieldValue = cachedAnswer.getEntryFieldValue("700002832");
	            				break;
	            			}
	            		} catch (NumberFormatException e) {
	            			continue;
	            		}
	            	}
	            } else {
	            	fieldValue = baseFormEntry.getEntryFieldValue(possibleId);
	            }
	            
	            // A null value leaves the token in place. quoteReplacement is needed because
	            // replaceAll would otherwise read any $ and \ in the value as group references and
	            // escapes.
	            if (fieldValue != null) {
	                String replaceVal = "\\" + openDollar + possibleId + "\\" + openDollar;
	                fieldValue = Matcher.quoteReplacement(qualValue(fieldValue));
	                qualifier = qualifier.replaceAll(replaceVal, fieldValue);
	            }
	        }
	    }
	    
	    return qualifier;
	}
	
	/**
	 * Replaces every $fieldID$ in the qualifier with the entry's value for that field, escaped by
	 * qualValue. For example, with field 179 holding x"y, $179$ becomes x""y. The token stays
	 * unchanged when the entry is null or has no value for the field.
	 */
	private String replaceSurveyField(SimpleEntry baseFormEntry, String qualifier, String fieldID) {
		String surveyFieldValue = null;
		// The check looks for the bare ID anywhere in the text, so it only saves work; the
		// replacement still requires the dollar signs around the ID.
		if (qualifier.indexOf(fieldID) == -1) {
			//If the field is not in the qualification at all don't bother
			//trying to replace anything.
			return qualifier;
		}
		
		if (baseFormEntry != null) {
			surveyFieldValue = baseFormEntry.getEntryFieldValue(fieldID);
			if (surveyFieldValue != null) {
				String replaceVal = "\\" + "$" + fieldID + "\\" + "$";
				surveyFieldValue = Matcher.quoteReplacement(qualValue(surveyFieldValue));
				qualifier = qualifier.replaceAll(replaceVal, surveyFieldValue);
			}
		}
		return qualifier;
	}
	
	/**
	 * Applies replaceSurveyField to the instance ID, the five attribute fields, the numbered
	 * fields from the loop, then the contact, origin, template, method, answers, session and
	 * next-survey fields, in that fixed order.
	 */
	private String substituteSurveyBaseValues(SimpleEntry baseFormEntry, String qualifier) {
		qualifier = replaceSurveyField(baseFormEntry, qualifier, RemedyHandler.INSTANCEID_FIELDID);
		qualifier = replaceSurveyField(baseFormEntry, qualifier, RemedyHandler.ATTRIBUTE1_FIELDID);
		qualifier = replaceSurveyField(baseFormEntry, qualifier, RemedyHandler.ATTRIBUTE2_FIELDID);
		qualifier = replaceSurveyField(baseFormEntry, qualifier, RemedyHandler.ATTRIBUTE3_FIELDID);
		qualifier = replaceSurveyField(baseFormEntry, qualifier, RemedyHandler.ATTRIBUTE4_FIELDID);
		qualifier = replaceSurveyField(baseFormEntry, qualifier, RemedyHandler.ATTRIBUTE5_FIELDID);
		// Builds IDs 700001806 through 700001864. For i=6 a padding zero gives 7000018 + 0 + 6,
		// while i=64 gives 7000018 + 64.
		for (int i = 6; i <= 64; i++) {
		     String id = "7000018";
		     if (i < 10) {
		         id += "0";
		     }
		     id += i;
		     qualifier = replaceSurveyField(baseFormEntry, qualifier, id);
		}
		qualifier = replaceSurveyField(baseFormEntry, qualifier, RemedyHandler.COMPANYID_FIELDID);
		qualifier = replaceSurveyField(baseFormEntry, qualifier, RemedyHandler.COMPANYNAME_FIELDID);
		qualifier = replaceSurveyField(baseFormEntry, qualifier, RemedyHandler.CONTACTINFOVALUE_FIELDID);
		qualifier = replaceSurveyField(baseFormEntry, qualifier, RemedyHandler.FIRSTNAME_FIELDID);
		qualifier = replaceSurveyField(baseFormEntry, qualifier, RemedyHandler.IPCALLERID_FIELDID);
		qualifier = replaceSurveyField(baseFormEntry, qualifier, RemedyHandler.LASTNAME_FIELDID);		
		qualifier = replaceSurveyField(baseFormEntry, qualifier, RemedyHandler.ORIGINATINGFORM_FIELDID);
		qualifier = replaceSurveyField(baseFormEntry, qualifier, RemedyHandler.ORIGINATIONID_FIELDID);
		qualifier = replaceSurveyField(baseFormEntry, qualifier, RemedyHandler.SURVEYTEMPLATE_INSTANCEID_FIELDID);
		qualifier = replaceSurveyField(baseFormEntry, qualifier, RemedyHandler.SURVEYMETHOD_FIELDID);
		qualifier = replaceSurveyField(baseFormEntry, qualifier, RemedyHandler.ANSWERS_FIELDID);
		qualifier = replaceSurveyField(baseFormEntry, qualifier, RemedyHandler.CUSTOMERSESSION_FIELDID);
		qualifier = replaceSurveyField(baseFormEntry, qualifier, RemedyHandler.NEXT_CUSTSURVEY_FIELDID);
		return qualifier;
	}
	
	/**
	 * Replaces the answer-map tokens $700004001$ through $700004000+MAP_FIELDS_COUNT$ with the
	 * entry's values.
	 */
	private String substituteSurveyResultValues(SimpleEntry baseFormEntry, String qualifier) {
		final int idVal = 700004000;

		for (int i = 1; i <= RemedyHandler.MAP_FIELDS_COUNT; i++) {
			final String id = Integer.toString(idVal + i);
			qualifier = replaceSurveyField(baseFormEntry, qualifier, id);
		}
		return qualifier;
	}	
	
	/**
	 * Overload with no sort, value, label or date format, so every lookup takes the full ArsHelper
	 * query path.
	 */
	List getQuestionDefaultEntries(String formName, String qualifier, SimpleEntry baseFormEntry, Map cachedEntries) throws Exception {
		return getQuestionDefaultEntries(formName, qualifier, baseFormEntry, cachedEntries, null, null, null, false, null);
		
	}	
		
	/**
	 * Resolves the field tokens in the qualifier, then returns entries from cachedEntries under
	 * the key form name + "-" + resolved qualifier. The server is queried only when that key has
	 * nothing cached, or when checkCache reports that the cached entries lack the value or label
	 * field. The result is stored back under the same key, with an empty list standing for no
	 * results.
	 */
	List getQuestionDefaultEntries(String formName, String qualifier, SimpleEntry baseFormEntry, Map cachedEntries, String sortOnFieldID, String valueFieldID, String labelFieldID, boolean useGetEntry, String dateFormatStr) throws Exception {
        // When the base entry is a template, $700000800$ is rewritten to $179$ so that the
        // template's own instance ID fills the token.
        if (baseFormEntry.getSchemaName().equalsIgnoreCase(RemedyHandler.TEMPLATE_FORM)) {
        	qualifier = qualifier.replaceAll("\\$" + RemedyHandler.TEMPLATE_INSTANCEID_FIELDID + "\\$", "\\$" + RemedyHandler.INSTANCEID_FIELDID +"\\$");
        }
		qualifier = replaceFieldIdsInQual(baseFormEntry, qualifier);
		List entries = (List) cachedEntries.get(formName + "-" + qualifier);
		String[] valIDs = checkCache(entries, valueFieldID, labelFieldID);
		if ((entries == null) || (valIDs != null)) {
			boolean doHelpers = true;
			// The precision query fetches only the needed fields. It is used when value and label
			// IDs are given and useGetEntry is false. An empty result or an error leaves doHelpers
			// true, so the full ArsHelper query runs next.
			if (valueFieldID != null && labelFieldID != null && ! useGetEntry) {
				ArsPrecisionHelper apHelper = new ArsPrecisionHelper(getHelperContext().getContext());
				apHelper.setTimezoneOffset(getHelperContext().getTimezoneOffset());
				if (dateFormatStr != null) {
					apHelper.setSimpleDateFormat(dateFormatStr);
				}
				try {
					SimpleEntry[] retVals = null;
					if (sortOnFieldID != null && sortOnFieldID.trim().length() != 0) {
						String[] sortVal = new String[1];
						sortVal[0] = sortOnFieldID;
						retVals = apHelper.getSimpleEntryList(formName, qualifier, valIDs, sortVal);
					} else {
						retVals = apHelper.getSimpleEntryList(formName, qualifier, valIDs); 
					}
					if (retVals != null && retVals.length > 0) {
						if (logger.isDebugEnabled()) {
	            			logger.debug("RemedyHandler: qual [" + qualifier + "] on form [" + formName + "] resulted in [" + retVals.length + "] results.");
						}
						ArrayList temp = new ArrayList(retVals.length);
						for (int i=0; i < retVals.length; i++) {
							temp.add(retVals[i]);
						}
						entries = temp;
						doHelpers = false;
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug("RemedyHandler: qual [" + qualifier + "] on form [" + formName + "] resulted in zero results.");
						}
						
					}
				} catch (Exception e) {
					logger.warn("Unable to process Dynanic Default or Dynamic List with ArsPrecisionHelpers: " + e.getMessage());
				}
			} 
			if (doHelpers) {
			    final ArsHelper baseHelper = new ArsHelper(getHelperContext(), formName);
			    if (dateFormatStr != null) {
			    	baseHelper.setSimpleDateFormat(dateFormatStr);
			    }
			    try {
			        if (sortOnFieldID != null && sortOnFieldID.trim().length() != 0) {
			        	String[] sortParm = new String[1];
			        	sortParm[0] = sortOnFieldID;
			            entries = baseHelper.doGetSimpleEntryList(qualifier, sortParm);
			        } else {
			        	entries = baseHelper.doGetSimpleEntryList(qualifier);
			        }
			    } catch (Exception e) {
			        logger.warn("Unable to process Dynamic Default or Dynamic List: " + e.getMessage());
			    }
			}
			// A null result after both attempts is stored as an empty list, so the same form and
			// qualifier are not queried again while cachedEntries lives.
			if (entries == null) {
				if (logger.isDebugEnabled()) {
					logger.debug("RemedyHandler: qual [" + qualifier + "] on form [" + formName + "] resulted in zero results.");
				}
				entries = new ArrayList(0);
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("RemedyHandler: qual [" + qualifier + "] on form [" + formName + "] resulted in [" + entries.size() + "] results.");
				}
			}
			cachedEntries.put(formName + "-" + qualifier, entries);
		}
		return entries;
	}
	
	/**
	 * Returns the field IDs to query, or null when no field list is needed. Null comes back when
	 * the value or label ID is missing, or when the first cached entry already holds both. An
	 * empty or null cache asks for just the value and label. Otherwise the first entry's other
	 * keys are kept and both IDs appended: cached keys {1, 20} with value 30 and label 20 give [1,
	 * 30, 20].
	 */
	private String[] checkCache(List cache, String valueFieldID, String labelFieldID) {
		String[] newFields = null;
		if (valueFieldID == null || labelFieldID == null) return newFields;
		if (cache == null || cache.size() == 0) {
			newFields = new String[2];
			newFields[0] = valueFieldID;
			newFields[1] = labelFieldID;
		} else {
			boolean areInCache = false;
			SimpleEntry temp = (SimpleEntry)cache.get(0);
			Set keys = temp.getEntryItems().keySet();
			if (keys.contains(valueFieldID) && keys.contains(labelFieldID)) {
				areInCache = true;
			}
			if (! areInCache) {
				ArrayList holdIDs = new ArrayList();
				Iterator i = keys.iterator();
				while (i.hasNext()) {
					String thisKey = (String) i.next();
					if (! thisKey.equals(valueFieldID) && ! thisKey.equals(labelFieldID)) {
						holdIDs.add(thisKey);
					}
				}
				holdIDs.add(valueFieldID);
				holdIDs.add(labelFieldID);
				newFields = new String[holdIDs.size()];
				newFields = (String[]) holdIDs.toArray(new String[holdIDs.size()]);
			}
		}
		return newFields;
	}
		
	/**
	 * Saves one editor-layer record per map entry. The key is stored as the question ID, the given
	 * name as the layer type and the style string as the layer style. A z-index found in the style
	 * is also stored in its own field.
	 */
	public void writeLayerValues(String surveyID, String pageID, Map layers, String name) throws Exception {
		ArsHelper baseHelper = new ArsHelper(getHelperContext(), EDITOR_LAYERS_FORM);
		Iterator itr = layers.keySet().iterator();
		itr = layers.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			String value = (String) layers.get(key); 
			String zIndex = extractZIndexValue(value);
			
			SimpleEntry editorLayerEntry = new SimpleEntry();
			editorLayerEntry.setSchemaName(EDITOR_LAYERS_FORM);
			editorLayerEntry.setEntryItems(new Hashtable());
			editorLayerEntry.setEntryFieldValue(EDITOR_LAYERS_SURVEY_ID_FIELDID, surveyID);
			editorLayerEntry.setEntryFieldValue(EDITOR_LAYERS_QUESTION_ID_FIELDID, key);
			editorLayerEntry.setEntryFieldValue(EDITOR_LAYERS_LAYER_TYPE_FIELDID, name);
			editorLayerEntry.setEntryFieldValue(EDITOR_LAYERS_LAYER_STYLE_FIELDID, value);
			if (zIndex != null) {
				editorLayerEntry.setEntryFieldValue(EDITOR_LAYERS_ZINDEX_FIELDID, zIndex);
			}
			editorLayerEntry.setEntryFieldValue(EDITOR_LAYERS_PAGEINSTANCE_FIELDID, pageID);
			baseHelper.doSetSimpleEntry(editorLayerEntry);
		}

	}
	
	/**
	 * Writes the editor's page layout as layer records in a fixed order: question layers, then the
	 * other layer groups through writeLayerValues, then answer events, then deletions, and finally
	 * one CONTENT record for the page.
	 */
	public void updateQuestionsLayers(String surveyID, String pageID, String contentsLayer, Map questionLayers, Map otherLayers, Map buttonLayers, List answerEvents, List deletedItems, Map imageLayers, Map imageElements, Map pageLayers, Map sectionLayers, Map dynamicTextLayers) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("Survey ID = " + surveyID + " Page ID = " + pageID + " Contents Layer = " + contentsLayer);
		}
		// The first five characters of pageID are dropped to get the page instance ID, so
		// "abcdeXYZ" gives "XYZ". A shorter pageID throws StringIndexOutOfBoundsException.
		String pageInstanceId = pageID.substring(5);
		ArsHelper baseHelper = new ArsHelper(getHelperContext(), EDITOR_LAYERS_FORM);
		Iterator itr = questionLayers.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			SaveEditorValues.QuestionLayers value = (SaveEditorValues.QuestionLayers)questionLayers.get(key); 
			// The z-index is taken from the outer layer's style only.
			String zIndex = extractZIndexValue(value.outerLayer);
			
			SimpleEntry editorLayerEntry = new SimpleEntry();
			editorLayerEntry.setSchemaName(EDITOR_LAYERS_FORM);
			editorLayerEntry.setEntryItems(new Hashtable());
			editorLayerEntry.setEntryFieldValue(EDITOR_LAYERS_SURVEY_ID_FIELDID, surveyID);
			editorLayerEntry.setEntryFieldValue(EDITOR_LAYERS_QUESTION_ID_FIELDID, value.instanceID);
			editorLayerEntry.setEntryFieldValue(EDITOR_LAYERS_LAYER_TYPE_FIELDID, "QUESTION");
			editorLayerEntry.setEntryFieldValue(EDITOR_LAYERS_LAYER_STYLE_FIELDID, value.outerLayer);
			editorLayerEntry.setEntryFieldValue(EDITOR_LAYERS_NUMBER_STYLE_FIELDID, value.numberLayer);
			editorLayerEntry.setEntryFieldValue(EDITOR_LAYERS_LABEL_STYLE_FIELDID, value.labelLayer);
			editorLayerEntry.setEntryFieldValue(EDITOR_LAYERS_ANSWER_STYLE_FIELDID, value.answerLayer);
			editorLayerEntry.setEntryFieldValue(EDITOR_LAYERS_ANSWER_ATTRIBUTES_FIELDID, value.attributes);

			if (zIndex != null) {
				editorLayerEntry.setEntryFieldValue(EDITOR_LAYERS_ZINDEX_FIELDID, zIndex);
			}
			editorLayerEntry.setEntryFieldValue(EDITOR_LAYERS_PAGEINSTANCE_FIELDID, pageInstanceId);
			baseHelper.doSetSimpleEntry(editorLayerEntry);
		}
		
		writeLayerValues(surveyID, pageInstanceId, otherLayers, "USER");
		writeLayerValues(surveyID, pageInstanceId, buttonLayers, "BUTTON");
		writeLayerValues(surveyID, pageInstanceId, pageLayers, "PAGE");
		writeLayerValues(surveyID, pageInstanceId, sectionLayers, "SECTION");
		writeLayerValues(surveyID, pageInstanceId, imageLayers, "IMAGE");
		writeLayerValues(surveyID, pageInstanceId, imageElements, "ELIMAGE");
		writeLayerValues(surveyID, pageInstanceId, dynamicTextLayers, "DYNAMIC_TEXT");
		
		itr = answerEvents.iterator();
		while (itr.hasNext()) {
			SaveEditorValues.AnswerEvent event = (SaveEditorValues.AnswerEvent) itr.next();
			// Answer-event records and the delete records below carry no page instance ID, only
			// the survey and question IDs.
			SimpleEntry eventEntry = new SimpleEntry();
			eventEntry.setSchemaName(EDITOR_LAYERS_FORM);
			eventEntry.setEntryItems(new Hashtable());
			eventEntry.setEntryFieldValue(EDITOR_LAYERS_SURVEY_ID_FIELDID, surveyID);
			eventEntry.setEntryFieldValue(EDITOR_LAYERS_QUESTION_ID_FIELDID, event.instanceID);
			eventEntry.setEntryFieldValue(EDITOR_LAYERS_LAYER_TYPE_FIELDID, "ANSWER_EVENT");
			eventEntry.setEntryFieldValue(EDITOR_LAYERS_EVENT_NAME_FIELDID, event.eventName);
			eventEntry.setEntryFieldValue(EDITOR_LAYERS_EVENT_CODE_FIELDID, event.code);
			baseHelper.doSetSimpleEntry(eventEntry);	
		}

		itr = deletedItems.iterator();
		while (itr.hasNext()) {
			String instanceID = (String) itr.next();
			SimpleEntry deleteLayerEntry = new SimpleEntry();
			deleteLayerEntry.setSchemaName(EDITOR_LAYERS_FORM);
			deleteLayerEntry.setEntryItems(new Hashtable());
			deleteLayerEntry.setEntryFieldValue(EDITOR_LAYERS_SURVEY_ID_FIELDID, surveyID);
			deleteLayerEntry.setEntryFieldValue(EDITOR_LAYERS_QUESTION_ID_FIELDID, instanceID);
			deleteLayerEntry.setEntryFieldValue(EDITOR_LAYERS_LAYER_TYPE_FIELDID, "DELETE");
			baseHelper.doSetSimpleEntry(deleteLayerEntry);
		}

		
		SimpleEntry editorLayerEntry = new SimpleEntry();
		editorLayerEntry.setSchemaName(EDITOR_LAYERS_FORM);
		editorLayerEntry.setEntryItems(new Hashtable());
		editorLayerEntry.setEntryFieldValue(EDITOR_LAYERS_SURVEY_ID_FIELDID, surveyID);
		editorLayerEntry.setEntryFieldValue(EDITOR_LAYERS_LAYER_TYPE_FIELDID, "CONTENT");
		editorLayerEntry.setEntryFieldValue(EDITOR_LAYERS_LAYER_STYLE_FIELDID, contentsLayer);
		editorLayerEntry.setEntryFieldValue(EDITOR_LAYERS_PAGEINSTANCE_FIELDID, pageInstanceId);

		baseHelper.doSetSimpleEntry(editorLayerEntry);
	}
	
	/**
	 * Reads the text after "Z-INDEX:" up to the next semicolon, or to the end, and trims it:
	 * "LEFT: 5px; Z-INDEX: 12; TOP: 0" gives "12". The match is case-sensitive, so "z-index:"
	 * gives null, as does a style without a z-index. styles must not be null.
	 */
	String extractZIndexValue(String styles) {
		int zIdxStart = styles.indexOf("Z-INDEX:");
		String zIndexStr = null;
		if (zIdxStart != -1) {
			int zIdxEnd = styles.indexOf(";", zIdxStart);
			zIndexStr = styles.substring(zIdxStart + "Z-INDEX:".length(), zIdxEnd == -1 ? styles.length() : zIdxEnd).trim();
		}
		return zIndexStr;
	}
	
	
	/** 
	 * Retrieves the survey result entry for a particular survey.
	 * 
	 * @param surveyInstanceId The unique id of the survey.
	 * @return A SimpleEntry of the survey result.
	 * @throws Exception If not exactly one result entry is found.
	 */
	public SimpleEntry getSurveyResultEntry(String surveyInstanceId) throws Exception {
		SimpleEntry surveyResult=null;
		
		String resultQualification = 
			"'" 
			+ RESULTS_SURVEY_INSTANCE_ID
			+ "'=\"" 
			+ qualValue(surveyInstanceId) 
			+ "\"";
		
		// Uses the default context on the results join form; exactly one match is required.
		ArsHelper resultHelper = new ArsHelper(getDefaultHelperContext(), SURVEY_RESULT_FORM);
		List surveyList = resultHelper.doGetSimpleEntryList(resultQualification);
		if (surveyList != null && surveyList.size() == 1) {
            if (logger.isDebugEnabled())
                logger.debug(
                    "RemedyHandler: qual ["
                        + resultQualification
                        + "] on form ["
                        + SURVEY_RESULT_FORM
                        + "] resulted in ["
                        + surveyList.size()
                        + "] results.");
			surveyResult = (SimpleEntry)surveyList.get(0);
		} else {
            if (logger.isDebugEnabled())
                logger.debug(
                    "RemedyHandler: qual ["
                    	+ resultQualification
                        + "] on form ["
                        + SURVEY_RESULT_FORM
                        + "] resulted in zero results.");
			throw new Exception(SURVEY_NOT_FOUND_MESSAGE);		
		}
		
		return surveyResult;
		
	}
	
	/**
	 * Unlike getSurveyResultEntry, returns the first of any matches, or null when none exist. It
	 * queries the base result form by customer survey instance ID.
	 */
	public SimpleEntry getResultEntry(String customerSurveyInstanceId) throws Exception {
	    Profiler.start("RemedyHandler#getResultEntry");
		SimpleEntry surveyResult=null;
		
		String resultQualification = 
			"'" 
			+ RemedyHandler.ANSWER_SURVEY_INSTANCE_FIELDID
			+ "'=\"" 
			+ qualValue(customerSurveyInstanceId) 
			+ "\"";
		
		ArsHelper resultHelper = new ArsHelper(getDefaultHelperContext(), SURVEY_RESULT_BASE_FORM);
		List surveyList = resultHelper.doGetSimpleEntryList(resultQualification);
		if (surveyList != null && surveyList.size() > 0) {
            if (logger.isDebugEnabled())
                logger.debug(
                    "RemedyHandler: qual ["
                        + resultQualification
                        + "] on form ["
                        + SURVEY_RESULT_BASE_FORM
                        + "] resulted in ["
                        + surveyList.size()
                        + "] results.");
			surveyResult = (SimpleEntry)surveyList.get(0);
		} else {
            if (logger.isDebugEnabled())
                logger.debug(
                    "RemedyHandler: qual ["
                    	+ resultQualification
                        + "] on form ["
                        + SURVEY_RESULT_BASE_FORM
                        + "] resulted in zero results.");
		}
		Profiler.stop("RemedyHandler#getResultEntry");
		return surveyResult;
	}
	
	/**
	 * Saves the result entry with the default context and returns its entry ID.
	 */
	public String setResultEntry(SimpleEntry surveyResultEntry) throws Exception {
	    Profiler.start("RemedyHandler#setResultEntry");
	    final ArsHelper resultHelper = new ArsHelper(getDefaultHelperContext(), SURVEY_RESULT_BASE_FORM);
	    final String resultEntryId = resultHelper.doSetSimpleEntry(surveyResultEntry, true);
	    Profiler.stop("RemedyHandler#setResultEntry");
	    return resultEntryId;
	}
	
	/**
	 * Each survey is broken into pages.  This method retrieves the very
	 * first page of the survey.
	 * 
	 * @param surveyInstanceId The instance id of the survey template.
	 * @return A SimpleEntry of the Initial survey Page, or null if it could not be found.
	 * @throws Exception If the lookup fails.
	 */
	public SimpleEntry getInitalSurveyPageEntry(String surveyInstanceId) throws Exception {
		// The initial page is the contents element of type 0 with sort order 1. The cache is
		// checked first, but a String marker counts as a miss, so a cached "null" still leads to a
		// fresh query. A page is cached only when exactly one match is found; otherwise null is
		// returned and nothing is stored.
		Profiler.start("RemedyHandler#getInitalSurveyPageEntry");
		SimpleEntry surveyPage=null;
		if (pageCache.containsKey(surveyInstanceId)) {
		    if (pageCache.get(surveyInstanceId) instanceof String) {
		        surveyPage=null;
		    } else {
		        surveyPage = (SimpleEntry) pageCache.get(surveyInstanceId);
		    }
		}
		
		if (!pageCache.containsKey(surveyInstanceId) || surveyPage == null) {
		    String pageQualification = 
		        "'"
		        + CONTENTS_HTML_SURVEYINSTANCE_ID	
		        + "'=\"" 
		        + qualValue(surveyInstanceId) 
		        + "\" and '"
		        + RemedyHandler.CONTENTS_HTML_ELEMENT_TYPE
		        + "'=0 and '"
		        + RemedyHandler.CONTENTS_HTML_SORT_ORDER
		        + "'=1";		
	
    		ArsHelper pageHelper = new ArsHelper(getHelperContext(), CONTENTS_HTML_FORM);
    		List pageList = pageHelper.doGetSimpleEntryList(pageQualification);
    		if (pageList != null && pageList.size() == 1) {
                if (logger.isDebugEnabled())
                    logger.debug(
                        "RemedyHandler: qual ["
                            + pageQualification
                            + "] on form ["
                            + CONTENTS_HTML_FORM
                            + "] resulted in ["
                            + pageList.size()
                            + "] results.");
    			surveyPage = (SimpleEntry)pageList.get(0);
    			
    			// Same bounded eviction as questionCache: an arbitrary key is removed once the map
    			// holds more than MAX_CACHE_SIZE keys.
    			if (pageCache.size() > MAX_CACHE_SIZE) {
    			    final String key = (String) pageCache.keySet().iterator().next();
    			    pageCache.remove(key);
    			}
    			if (surveyPage == null) {
    			    pageCache.put(surveyInstanceId, "null");
    			} else {
    			    pageCache.put(surveyInstanceId, surveyPage);
    			}
    		} else {
                if (logger.isDebugEnabled())
                    logger.debug(
                        "RemedyHandler: qual ["
                            + pageQualification
                            + "] on form ["
                            + CONTENTS_HTML_FORM
                            + "] resulted in zero results.");		
    		}
		}
		Profiler.stop("RemedyHandler#getInitalSurveyPageEntry");		
		return surveyPage;
	}
	
	/**
	 * Creates a next-page request record for the template, page and session, then checks every 100
	 * ms for that record with status 1, so the call blocks until the server sets that status. The
	 * record is then updated to status 2, and the polled entry, which holds the next page instance
	 * ID, is returned.
	 */
	public SimpleEntry initNextPageInfo(final String surveyInstanceID, final String pageInstanceID, final String customerSessionID) throws Exception {
	    Profiler.start("RemedyHandler#initNextPageInfo");
		final ArsHelper pageHelper = new ArsHelper(getDefaultHelperContext(), NEXT_PAGE_FORM);

		final SimpleEntry nextPageEntry = new SimpleEntry();
		nextPageEntry.setSchemaName(NEXT_PAGE_FORM);
		nextPageEntry.setEntryItems(new Hashtable());
		nextPageEntry.setEntryFieldValue(NEXT_PAGE_SURVEYINSTANCE_ID,surveyInstanceID);
		nextPageEntry.setEntryFieldValue(NEXT_PAGE_PAGEINSTANCE_ID,pageInstanceID);
		nextPageEntry.setEntryFieldValue(NEXT_PAGE_CUSSESSION_ID,customerSessionID);		
		
		String nextPageRequestID = pageHelper.doSetSimpleEntry(nextPageEntry, true);
		// The request ID goes into the qualification exactly as the server returned it, without
		// passing through qualValue.
		final String pageCheckQualification = "'" + REQUESTID_FIELDID + "'" + "=\"" + nextPageRequestID + "\" and '" + NEXT_PAGE_STATUS_ID + "'=1";
		
		SimpleEntry surveyPageEntry=null;

		// poll until the server has processed the next page request
		while (surveyPageEntry == null) {
			List pageList = pageHelper.doGetSimpleEntryList(pageCheckQualification);
			if (pageList != null && pageList.size() > 0) {
				surveyPageEntry = (SimpleEntry)pageList.get(0);
			} else {
				Thread.sleep(100);
			}
		}
		
		// The polled entry's request ID equals nextPageRequestID, so this update targets the
		// record created above.
		nextPageEntry.setEntryId(surveyPageEntry.getEntryFieldValue(REQUESTID_FIELDID));
		nextPageEntry.setEntryFieldValue(NEXT_PAGE_STATUS_ID,"2");
		pageHelper.doSetSimpleEntry(nextPageEntry);
		
		Profiler.stop("RemedyHandler#initNextPageInfo");
		return surveyPageEntry;
	}	
	
	/**
	 * Chooses the next page in three steps. First comes a page named by custom next-page logic
	 * when the current page asks for it. Next comes the target of the first page-branch option
	 * that evaluates true. Last comes the page after the current one in template order. Returns
	 * null when the current page is not in the template's page map.
	 */
	public SurveyPage getNextPage(final String surveyInstanceID, final String pageInstanceID, final String customerSessionID, String customerSurveyRequestID, boolean parked) throws Exception {
	    Profiler.start("RemedyHandler#getNextPage");
	    
	    final Map<String, Page> templatePageMap = PageCache.getTemplatePageMap(surveyInstanceID);
	    final Page currentPage = templatePageMap.get(pageInstanceID);
	    
	    String nextPageInstanceId = null;
	    Page nextPageBean = null;
	    SurveyPage nextPage = null;
	    
	    if (currentPage != null) {	
	        // run the custom next page logic when the page requires it
	        if (currentPage.isProcessCustomLogic()) {
	            Profiler.start("CustomerSurvey#getNextPage - Run Custom Next Page Logic");
	            SimpleEntry nextPageEntry = initNextPageInfo(surveyInstanceID, pageInstanceID, customerSessionID);
	            nextPageInstanceId = nextPageEntry.getEntryFieldValue(NEXTPAGEINSTANCEID_FIELDID);
	            Profiler.stop("CustomerSurvey#getNextPage - Run Custom Next Page Logic");
	        }
	        
	        if (nextPageInstanceId != null && nextPageInstanceId.length() > 0) {
	            nextPageBean = PageCache.getPageByInstanceId(surveyInstanceID, nextPageInstanceId);
	            nextPage = buildSurveyPage(nextPageBean);
	        } else {
				PageBranchOption[] pageBranchOptions = currentPage.getPageBranchOptions();
				if (pageBranchOptions.length > 0) {
				    Profiler.start("RemedyHandler#getNextPage - Evaluating Page Branch Options");
			        if (logger.isDebugEnabled())
			            logger.debug(
			                "RemedyHandler#getNextPage: evaluating page branch options for template: " + surveyInstanceID + ", submission: " + customerSessionID + ".");
	                // Answers for the whole submission are loaded once and shared by all options;
	                // the first option that returns a page wins.
	                SubmissionAnswers submissionAnswers = AnswerCache.getSubmissionAnswers(surveyInstanceID, customerSessionID);
			        Map<String, SimpleEntry> answerMap = submissionAnswers.getSimpleEntryAnswerMap();
			                
					for(int i=0; i < pageBranchOptions.length; i++) {
						nextPageBean = evaluatePageBranchOption(customerSessionID, pageBranchOptions[i], answerMap);
						if (nextPageBean != null) {
							nextPage = buildSurveyPage(nextPageBean);
							break;
						}
					}
					Profiler.stop("RemedyHandler#getNextPage - Evaluating Page Branch Options");
				}
				if (nextPage == null) {
	                Profiler.start("RemedyHandler#getNextPage - Get Next Page By Order");
                    if (logger.isDebugEnabled())
                        logger.debug(
                                "RemedyHandler#getNextPage: Getting the next page from the page cache for page " + pageInstanceID);
                    nextPageBean = PageCache.getNextPage(templatePageMap, pageInstanceID);
                    nextPage = buildSurveyPage(nextPageBean);
                    Profiler.stop("RemedyHandler#getNextPage - Get Next Page By Order");
	            }
	        }
	    }
		 
		Profiler.stop("RemedyHandler#getNextPage");
		return nextPage;
	}
	
	/**
	 * Replaces answer-map references in a branch qualification with the submitted answers. Each
	 * 11-character chunk such as '700004005' is read as map number 5. The answer whose field
	 * 700001123 is "5" then replaces every copy of that chunk with its value in double quotes, or
	 * with $\NULL$ when the answer is blank. For example, '700004005' = "Yes" with answer Yes
	 * becomes "Yes" = "Yes". After each replacement the scan restarts from the beginning; a
	 * reference with no matching answer is left as it is and skipped.
	 */
	private String parsePageBranchQualification(String qual, Map submittedAnswers) throws Exception {
		String indexSearch = "'700004";
		int currSpot = qual.indexOf(indexSearch);
		while (currSpot > -1) {
			// for each answer map field id found substitute the submitted answer value.
			boolean rescan = true;
			String fldChunk = qual.substring(currSpot, currSpot+11);
			String fld = fldChunk.replaceAll("'","");
			int fldId = Integer.parseInt(fld, 10) - 700004000;
			SimpleEntry answerEntry = null;
			Iterator ansIter = submittedAnswers.keySet().iterator();

			while (ansIter.hasNext()) {
				answerEntry = (SimpleEntry) submittedAnswers.get(ansIter.next());
				if (answerEntry != null && String.valueOf(fldId).equals(answerEntry.getEntryFieldValue("700001123"))) {
					String answer = answerEntry.getEntryFieldValue("700002832");
					if (answer == null || answer.length() == 0) {
						answer = "\\$\\\\NULL\\$";
					} else {
						// qualValue doubles any quotes inside the answer, then quoteReplacement
						// keeps $ and \ literal in replaceAll.
						answer = Matcher.quoteReplacement("\"" + qualValue(answer) + "\"");
					}
					qual = qual.replaceAll(fldChunk, answer);
					currSpot = qual.indexOf(indexSearch);	
					rescan = false;
					break;
				} 
			}
			if (rescan) {
				currSpot = qual.indexOf(indexSearch, currSpot+1);				
			}
		}
		
		return qual;
	}
	
	/**
	 * Returns the option's target page when its run-when value is "Always", or when its parsed
	 * qualification evaluates true on the server. Any exception during evaluation or during the
	 * page lookup leaves the result null.
	 */
	private Page evaluatePageBranchOption(String customerSurveyInstanceId, PageBranchOption pageBranchOption, Map submittedAnswers) {	    
	    Profiler.start("RemedyHandler#evaluatePageBranchOption - Evaluating Page Branch Option");
	    
	    Page nextPage = null;
	    boolean evaluation = false;
	    
	    if (pageBranchOption.getRunWhen().equalsIgnoreCase("Always")) {
	        if (logger.isDebugEnabled()) {
	            logger.debug("RemedyHandler.evaluatePageBranchOption: option set to always branch, skipping qualification evaluation");
	        }
	        evaluation = true;
	    } else {
	        try {
	            if (logger.isDebugEnabled()) {
	                logger.debug("RemedyHandler.evaluatePageBranchOption: evaluating page branch option [" + pageBranchOption.getQualification() + "]...");
	            }
	        	String parsedQual = parsePageBranchQualification(pageBranchOption.getQualification(), submittedAnswers);
	        	evaluation = evaluatePageBranchQual(pageBranchOption.getTemplateId(), customerSurveyInstanceId, parsedQual);
	        } catch (Exception e) {
	            if (logger.isDebugEnabled()) {
	                logger.debug("RemedyHandler.evalutePageBranchOption exception: " + e);
	            }
	        }
	    }
	    
	    if (evaluation) {
	        try {
	            nextPage = PageCache.getPageByInstanceId(pageBranchOption.getTemplateId(), pageBranchOption.getNextPageInstanceId());
	        } catch (Exception e) {
	            if (logger.isDebugEnabled()) {
	                logger.debug("RemedyHandler.evalutePageBranchOption exception: " + e);
	            }
	        }
	    }
	    
        if (logger.isDebugEnabled()) {
            if (nextPage != null) {
                logger.debug("RemedyHandler.evaluatePageBranchOption: page branch option evaluated to true, next page: " + nextPage.getName());	
            } else {
                logger.debug("RemedyHandler.evaluatePageBranchOption: page branch option evaluated to false");
            }
        }
	    
	    Profiler.stop("RemedyHandler#evaluatePageBranchOption - Evaluating Page Branch Option");
	    return nextPage;
	}
	
	/**
	 * Evaluates the expression on the server by creating a record on
	 * KS_SRV_PageBranchingEvaluation with the template, the submission and the expression, then
	 * reading that record back. A non-empty field 700000001 on the reread record means true. The
	 * record is then saved with status "Delete". If the create returns no ID, the result is false.
	 */
	private boolean evaluatePageBranchQual(String templateId, String customerSurveyInstanceId, String expression) throws Exception {
	    Profiler.start("RemedyHandler#evaluatePageBranchQual - Remedy evaluation branch expression");
	    
	    if (logger.isDebugEnabled()) {
	    	logger.debug("RemedyHandler.evaluatePageBranchQual - evaluating page branch option expression: " + expression);
	    }
	    
	    boolean evaluation = false;
	    String schema = "KS_SRV_PageBranchingEvaluation";
	    ArsHelper helper = new ArsHelper(getDefaultHelperContext(), schema);
	    SimpleEntry entry = new SimpleEntry();
	    entry.setSchemaName(schema);
	    entry.setEntryItems(new Hashtable());
	    entry.setEntryFieldValue(SURVEYTEMPLATE_INSTANCEID_FIELDID, templateId);
	    entry.setEntryFieldValue("700002305", customerSurveyInstanceId);
	    entry.setEntryFieldValue("700000002", expression);
	    String id = helper.doSetSimpleEntry(entry, true);
	    if (id != null && id.length() > 0) {
	    	entry = helper.doGetSimpleEntry(id);
	    	if (entry != null) {
	    		String expEval = entry.getEntryFieldValue("700000001");
	    		if (expEval != null && expEval.length() > 0) {
	    			evaluation = true;
	    		}
	    		entry.setEntryFieldValue(STATUS_FIELDID, "Delete");
	    		helper.doSetSimpleEntry(entry);
	    	}
	    	if (logger.isDebugEnabled()) {
	    		logger.debug("RemedyHandler.evaluatePageBranchQual - evaluated page branch option expression to: " + evaluation);
	    	}
	    }
	    
	    Profiler.stop("RemedyHandler#evaluatePageBranchQual - Remedy evaluation branch expression");
	    return evaluation;
	}
	
	/**
	 * Copies the page instance ID, template ID, type, HTML, style, redirect flag and name from the
	 * page's entry. Failures while reading the success and error messages are ignored, so the page
	 * is still returned. pageBean must not be null.
	 */
	public SurveyPage buildSurveyPage(final Page pageBean) {
	    final SurveyPage surveyPage = new SurveyPage(this);
	    surveyPage.setPageInstanceID(pageBean.getInstanceId());
	    surveyPage.setSurveyInstanceID(pageBean.getTemplateInstanceId());
	    surveyPage.setPageType(pageBean.getEntry().getEntryFieldValue(NEXT_PAGE_PAGETYPE_ID));
	    surveyPage.setPageHTML(pageBean.getEntry().getEntryFieldValue(NEXT_PAGE_PAGEHTML_ID));
	    surveyPage.setStyleInfo(pageBean.getEntry().getEntryFieldValue(PAGE_STYLE_FIELD_ID));
	    surveyPage.setDisplayRedirectPage(pageBean.getEntry().getEntryFieldValue(DISPLAY_REDIRECTPAGE_FIELDID));
	    surveyPage.setPageName(pageBean.getEntry().getEntryFieldValue(NEXT_PAGE_PAGENAME_ID));
	    try {
	        surveyPage.setSuccessMessage(pageBean.getEntry().getEntryFieldValue(NEXT_PAGE_SUCCESS_MESSAGE_ID));
	        surveyPage.setErrorMessage(pageBean.getEntry().getEntryFieldValue(NEXT_PAGE_ERROR_MESSAGE_ID));
	    } catch (Exception e) {}

	    return surveyPage;
	}
	
	/**
	 * Returns the contents elements of type 6 for the template and page, cached under
	 * "templateId|pageId". As with the initial-page cache, a "null" marker counts as a miss and is
	 * queried again, and eviction keeps the map at no more than MAX_CACHE_SIZE + 1 keys.
	 */
	public List getPageDynamicTexts(String surveyInstanceID, String pageInstanceID) throws Exception {
	    List retList = null;
        String keyVal = surveyInstanceID + "|" + pageInstanceID;
		
        if (dynamicTextCache.containsKey(keyVal)) {
            if (dynamicTextCache.get(keyVal) instanceof String) {
                retList=null;
            } else {
                retList = (List) dynamicTextCache.get(keyVal);
            }
        }
        
        if (!dynamicTextCache.containsKey(keyVal) || retList == null) {
			ArsHelper helper = new ArsHelper(getHelperContext(), CONTENTS_HTML_FORM);
			String dynamicTextQualification = 
				"'"
				+ CONTENTS_HTML_SURVEYINSTANCE_ID
				+"'=\"" 
				+ qualValue(surveyInstanceID) 
				+ "\" and '"
				+ CONTENTS_HTML_PAGEINSTANCE_ID
				+ "'=\"" 
				+ qualValue(pageInstanceID) 
				+ "\" and '"
				+ CONTENTS_HTML_ELEMENT_TYPE
				+ "'=6";
				
			retList = helper.doGetSimpleEntryList(dynamicTextQualification);
	
			if (logger.isDebugEnabled()) {
				if (retList != null && retList.size() > 0) {
					logger.debug(
							"RemedyHandler: qual ["
							+ dynamicTextQualification
							+ "] on form ["
							+ CONTENTS_HTML_FORM
							+ "] resulted in ["
							+ retList.size()
							+ "] results.");
				} else {
					logger.debug(
							"RemedyHandler: qual ["
							+ dynamicTextQualification
							+ "] on form ["
							+ CONTENTS_HTML_FORM
							+ "] resulted in zero results.");                    
				}
			}
			
			if (dynamicTextCache.size() > MAX_CACHE_SIZE) {
			    final String key = (String) dynamicTextCache.keySet().iterator().next();
			    dynamicTextCache.remove(key);
			}
			
			if (retList == null) {
			    dynamicTextCache.put(keyVal, "null");
			} else {
			    dynamicTextCache.put(keyVal, retList);
			}
		}
		return retList;
	}	
	
	/**
	 * Writes the licensed-count field on the single "Manager License Key" configuration record.
	 * Nothing is written when zero or several such records exist.
	 */
	public void applyManagerLicensedCount(int licensedUserCount) throws Exception {
		ArsHelper helper = new ArsHelper(getDefaultHelperContext(), CONFIGURATION_FORM);
		String qualification = "'" + CONFIGURATION_TYPE_ID + "'=\"Manager License Key\"";
		List list = helper.doGetSimpleEntryList(qualification);
		
		if (logger.isTraceEnabled()) {
		    if (list != null && list.size() > 0) {
		        logger.trace("RemedyHandler: qual [" + qualification + "] on form [" + CONFIGURATION_FORM + "] resulted in [" + list.size() + "] results.");
		    } else {
		        logger.trace("RemedyHandler: qual [" + qualification + "] on form [" + CONFIGURATION_FORM + "] resulted in zero results.");
		    }
		}
		if (list != null && list.size() == 1) {
			SimpleEntry entry = (SimpleEntry)list.get(0);
			
			SimpleEntry saveEntry = new SimpleEntry();
			saveEntry.setSchemaName(CONFIGURATION_FORM);
			saveEntry.setEntryItems(new Hashtable());
			saveEntry.setEntryFieldValue(REQUESTID_FIELDID, entry.getEntryFieldValue(REQUESTID_FIELDID));
			saveEntry.setEntryFieldValue(CONFIGURATION_MANAGER_LICENSED_COUNT_ID, Integer.toString(licensedUserCount));
			helper.doSetSimpleEntry(saveEntry);
		}
	}
	
	/**
	 * Reads the applied manager count from the single "Manager License Key" record. Returns 0 when
	 * no such record or several exist, or when the field is blank.
	 */
	public int getManagerUserCount() throws Exception {
		int managerUsers = 0;
		
		ArsHelper helper = new ArsHelper(getDefaultHelperContext(), CONFIGURATION_FORM);
		String qualification = "'" + CONFIGURATION_TYPE_ID + "'=\"Manager License Key\"";
		List list = helper.doGetSimpleEntryList(qualification);
		if (logger.isDebugEnabled()) {
			if (list != null && list.size() > 0) {
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [" + CONFIGURATION_FORM + "] resulted in [" + list.size() + "] results.");
			} else {
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [" + CONFIGURATION_FORM + "] resulted in zero results.");
			}
		}
		
		if (list != null && list.size() == 1) {
			SimpleEntry entry = (SimpleEntry)list.get(0);
			String value = entry.getEntryFieldValue(CONFIGURATION_APPLIED_MANAGER_COUNT_ID);
			if (value != null && value.length() > 0) {
				managerUsers = Integer.parseInt(value);
			}
		}
			
		return managerUsers;
		
	}	
	
	/**
	 * Returns the value field of the configuration record whose type equals itemName, or an empty
	 * string unless exactly one record matches.
	 */
	public String getConfigurationValue(String itemName) throws Exception {
		ArsHelper helper = new ArsHelper(getDefaultHelperContext(), CONFIGURATION_FORM);
		String qualification = "'" + CONFIGURATION_TYPE_ID + "'=\"" + qualValue(itemName) + "\"";
		List list = helper.doGetSimpleEntryList(qualification);
		if (logger.isTraceEnabled()) {
			if (list != null && list.size() > 0) {
				logger.trace("RemedyHandler: qual [" + qualification + "] on form [" + CONFIGURATION_FORM + "] resulted in [" + list.size() + "] results.");
			} else {
				logger.trace("RemedyHandler: qual [" + qualification + "] on form [" + CONFIGURATION_FORM + "] resulted in zero results.");
			}
		}	
		if (list != null && list.size() == 1) {
			SimpleEntry entry = (SimpleEntry)list.get(0);
			return entry.getEntryFieldValue(CONFIGURATION_VALUE_ID);
		} else {
			return "";
		}
	}

	
	/**
	 * Lists the templates in the given category and type whose status is at most 1 and whose
	 * allow-anonymous field is 0.
	 */
	public List getSurveyList(String category, String type) throws Exception {
		ArsHelper helper = new ArsHelper(getHelperContext(), TEMPLATE_FORM);
		String listQualification = "'" + CATEGORY_FIELDID + "'=\"" + qualValue(category) + "\" and "
								 + "'" + TYPE_FIELDID + "'=\"" + qualValue(type) + "\" and "
								 + "'" + STATUS_FIELDID + "'<=1 and "
								 + "'" + ALLOWANONYMOUS_FIELDID + "' = 0";
								 
		List list = helper.doGetSimpleEntryList(listQualification);
		
		if (logger.isDebugEnabled()) {
        	if (list != null && list.size() > 0) {
        	    logger.debug(
    						"RemedyHandler: qual ["
    					   + listQualification
    					   + "] on form ["
    					   + TEMPLATE_FORM
    					   + "] resulted in ["
    					   + list.size()
    					   + "] results.");	
        	} else {
    			logger.debug(
    						"RemedyHandler: qual ["
    							+ listQualification
    							+ "] on form ["
    							+ TEMPLATE_FORM
    							+ "] resulted in zero results.");		
        	}
		}
		
		return list;
	}
		
	/**
	 * Reads the page's answers from the page-question-answers join. With long-field support the
	 * query goes through getSimpleEntriesList, and if that throws, the plain ArsHelper query runs
	 * instead.
	 */
	public List getPageAnswers(String templateInstanceID, String customerSurveyInstanceID, String pageInstanceID) throws Exception {
		List answerList = null;
		ArsHelper answerHelper = new ArsHelper(getHelperContext(), "KS_SRV_PageQuestionAnswers_join");
		String qualification = "'700000850'=\"" + qualValue(templateInstanceID) + "\" and '700001850'=\""
			+ qualValue(customerSurveyInstanceID) + "\" and '700002303'=\"" + qualValue(pageInstanceID) + "\"";
		
		if (supportForLongFields) {
			try {
				answerList = getSimpleEntriesList(answerHelper, qualification);
			} catch (Exception e) {
			    answerList = answerHelper.doGetSimpleEntryList(qualification);
			}
		} else {
			answerList = answerHelper.doGetSimpleEntryList(qualification);
		}	
		
		if (logger.isDebugEnabled()) {
			if (answerList != null && answerList.size() > 0) {
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [KS_SRV_PageQuestionAnswers_join] resulted in [" + answerList.size() + "] results."); 
			} else {
        	    if (answerList == null) {
        	        answerList = new ArrayList();
        	    }
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [KS_SRV_PageQuestionAnswers_join] resulted in zero results.");
			}
		}
		
		return answerList;
	}
	
	
	/**
	 * Returns the instance ID of the first answer for the survey and question, or null when there
	 * is none.
	 */
	public String getAnswerInstanceID(String customerSurveyInstanceID, String questionInstanceID) throws Exception {
		ArsPrecisionHelper answerHelper = new ArsPrecisionHelper(getHelperContext().getContext());
		String qualification = "'"
			+ ANSWER_SURVEY_INSTANCE_FIELDID + "'=\""	+ qualValue(customerSurveyInstanceID) + "\" and '"
			+ ANSWER_QUESTION_INSTANCE_FIELDID + "'=\"" + qualValue(questionInstanceID) + "\"";
		String[] fieldID = {ANSWER_INSTANCE_FIELDID};
		
		SimpleEntry answerList[] = answerHelper.getSimpleEntryList("KS_SRV_SurveyAnswer", qualification, fieldID);
		
		if (logger.isDebugEnabled()) {
			if (answerList != null && answerList.length > 0) {
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [KS_SRV_SurveyAnswer] resulted in ["
				+ answerList.length + "] results."); 
			} else {
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [KS_SRV_SurveyAnswer] resulted in zero results.");
			}
		}
		
		if (answerList != null && answerList.length > 0) {
			final SimpleEntry answer = answerList[0];
			return answer.getEntryFieldValue(ANSWER_INSTANCE_FIELDID);
		} else {
		    return null;
		}
	}
	
	/**
	 * Same lookup as getAnswerInstanceID, but returns the viewer field, with the user's timezone
	 * offset applied to the helper.
	 */
	public String getAnswerValue(final String customerSurveyInstanceID, final String questionInstanceID) throws Exception {
		final ArsPrecisionHelper answerHelper = new ArsPrecisionHelper(getHelperContext().getContext());
		answerHelper.setTimezoneOffset(getHelperContext().getTimezoneOffset());
		final String qualification = "'"
			+ ANSWER_SURVEY_INSTANCE_FIELDID + "'=\""	+ qualValue(customerSurveyInstanceID) + "\" and '"
			+ ANSWER_QUESTION_INSTANCE_FIELDID + "'=\"" + qualValue(questionInstanceID) + "\"";
		final String[] fieldID = {ANSWER_VIEWER_FIELDID};
		
		final SimpleEntry answerList[] = answerHelper.getSimpleEntryList("KS_SRV_SurveyAnswer", qualification, fieldID);
		
		if (logger.isDebugEnabled()) {
			if (answerList != null && answerList.length > 0) {
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [KS_SRV_SurveyAnswer] resulted in [" + answerList.length + "] results."); 
			} else {
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [KS_SRV_SurveyAnswer] resulted in zero results.");
			}
		}
		
		if (answerList != null && answerList.length > 0) {
			final SimpleEntry answer = answerList[0];
			return answer.getEntryFieldValue(ANSWER_VIEWER_FIELDID);
		} else {
		    return null;
		}
	}	
	
	/**
	 * If an attachment record already exists for the answer, its file field is replaced with the
	 * file at fullPath and saved through the default context. Otherwise a new "Question
	 * Attachment" record linked to KS_SRV_SurveyAnswer is created through the user's context.
	 * Either way the entry ID is returned.
	 */
	public String createAttachmentEntry(String customerSurveyInstanceID, String questionInstanceID, String answerInstanceID, String fullPath, String fileName) throws Exception {
		ArsHelper attachmentHelper = new ArsHelper(getDefaultHelperContext(), RESOURCES_FORM);
		String qualification = "'" + ATTACHMENTTYPE_FIELDID + "'=\"Question Attachment\" and '" 
			+ ATTACHMENTFORM_FIELDID + "'=\"KS_SRV_SurveyAnswer\" and '"
			+ ATTACHMENTFORMID_FIELDID + "'=\"" + qualValue(answerInstanceID) + "\"";
			
		List attachmentList = attachmentHelper.doGetSimpleEntryList(qualification);
		
		if (logger.isDebugEnabled()) {
			if (attachmentList != null && attachmentList.size() > 0) {
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [KS_ACC_Attachment] resulted in [" + attachmentList.size() + "] results."); 
			} else {
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [KS_ACC_Attachment] resulted in zero results.");
			}
		}
		
		if (attachmentList != null && attachmentList.size() > 0) {
			SimpleEntry attachment = (SimpleEntry)attachmentList.get(0);
			AttachmentInfo aInfo = new AttachmentInfo(fileName, 0, 0, fullPath);
			attachment.setEntryFieldValue(ATTACHMENT_ONE_FIELDID, new Value(aInfo));
			return attachmentHelper.doSetSimpleEntry(attachment, true);
		} else {
		
			ArsHelper submitHelper = new ArsHelper(getHelperContext(), RESOURCES_FORM);
	
			final SimpleEntry attachmentEntry = new SimpleEntry();
			attachmentEntry.setSchemaName(RESOURCES_FORM);
			attachmentEntry.setEntryItems(new Hashtable());
			attachmentEntry.setEntryFieldValue(ATTACHMENTTYPE_FIELDID, "Question Attachment");
			attachmentEntry.setEntryFieldValue(ATTACHMENTFORM_FIELDID, "KS_SRV_SurveyAnswer");
			attachmentEntry.setEntryFieldValue(ATTACHMENTFORMID_FIELDID, answerInstanceID);
			attachmentEntry.setEntryFieldValue(ATTACHMENTDESCRIPTION_FIELDID, "Survey question");
			AttachmentInfo aInfo = new AttachmentInfo(fileName, 0, 0, fullPath);
			attachmentEntry.setEntryFieldValue(ATTACHMENT_ONE_FIELDID, new Value(aInfo));
			return submitHelper.doSetSimpleEntry(attachmentEntry, true);
		}
	}

	/**
	 * Maps a customer survey request ID to its instance ID, returning null when no record matches.
	 */
	public String getSurveyInstanceID(String requestID) throws Exception {	
		ArsPrecisionHelper helper = new ArsPrecisionHelper(getHelperContext().getContext());
		String qualification = "'" + REQUESTID_FIELDID + "'=\"" + qualValue(requestID) + "\"";
		String[] fieldID = {INSTANCEID_FIELDID};
		
		SimpleEntry entryList[] = helper.getSimpleEntryList(CUSTOMER_SURVEY_FORM, qualification, fieldID);
		
		if (entryList != null && entryList.length > 0) {
            if (logger.isDebugEnabled())
                logger.debug(
                    "RemedyHandler: request id ["
                        + requestID
                        + "] on form ["
                        + CUSTOMER_SURVEY_FORM
                        + "] successfully retrieved a result.");
			SimpleEntry entry = entryList[0];
			return entry.getEntryFieldValue(INSTANCEID_FIELDID);
		}
		
		return null;
	}
	
	/**
	 * Finds the branching-path record whose page field equals this page and returns its next-page
	 * field. createPageBranchingPath stores those two fields swapped, so the value returned is the
	 * page the user came from.
	 */
	public String getPreviousPageID(String templateInstanceID, String surveyInstanceID, String pageInstanceID) throws Exception {
		Profiler.start("RemedyHandler#getPreviousPageID");
		String result = null;
		ArsPrecisionHelper helper = new ArsPrecisionHelper(getHelperContext().getContext());
		String qualification = "'" + SURVEYTEMPLATE_INSTANCEID_FIELDID 
				+ "'=\"" + qualValue(templateInstanceID) 
				+ "\" AND '" + CUSTOMERSESSION_FIELDID 
				+ "'=\"" + qualValue(surveyInstanceID)
				+ "\" AND '" + PAGEINSTANCEID_FIELDID 
				+ "'=\"" + qualValue(pageInstanceID) + "\"";
		String[] fields = {NEXTPAGEINSTANCEID_FIELDID};
		SimpleEntry entry = helper.getFirstSimpleEntry("KS_SRV_PageBranchingPath", qualification, fields);
		if (logger.isDebugEnabled()) {
        	if (entry != null) {
        	    logger.debug("RemedyHandler#getPreviousPageID: qual ["
    					   + qualification
    					   + "] on form [KS_SRV_PageBranchingPath"
    					   + "] resulted in a result.");	
        	} else {
    			logger.debug("RemedyHandler#getPreviousPageID: qual ["
    							+ qualification
    							+ "] on form [KS_SRV_PageBranchingPath"
    							+ "] resulted in zero results.");		
        	}
		}
		
		if (entry != null) {
			result = entry.getEntryFieldValue(NEXTPAGEINSTANCEID_FIELDID);
		} 
		Profiler.stop("RemedyHandler#getPreviousPageID");
		return result;
	}
	
	/**
	 * Records that the submission moved from currentPageInstanceID to nextPageInstanceID. The next
	 * page goes in the page field and the current page in the next-page field, as the inline notes
	 * mark. A record is created only when the lookup for the same swapped values returns null, so
	 * repeating the same move adds no duplicate.
	 */
	public void createPageBranchingPath(String templateInstanceID, String customerSurveyInstanceID, String currentPageInstanceID, String nextPageInstanceID) throws Exception {
	    final String FIELD_SRV_ID = "700000800";
	    final String FIELD_CSRV_ID = "700001398";
	    final String FIELD_PREV_ID = "700002304";
	    final String FIELD_CURR_ID = "700002303";
	    
	    Profiler.start("RemedyHandler#createPageBranchingPath");
	    
	    final String schema = "KS_SRV_PageBranchingPath";
	    final ArsHelper helper = new ArsHelper(getDefaultHelperContext(), schema);
	    final StringBuffer qualBuffer = new StringBuffer();
	    qualBuffer.append("'").append(FIELD_SRV_ID).append("'=\"").append(qualValue(templateInstanceID)).append("\"");
	    qualBuffer.append(" AND ");
	    qualBuffer.append("'").append(FIELD_CSRV_ID).append("'=\"").append(qualValue(customerSurveyInstanceID)).append("\"");
	    qualBuffer.append(" AND ");
	    qualBuffer.append("'").append(FIELD_CURR_ID).append("'=\"").append(qualValue(nextPageInstanceID)).append("\""); // reversed
	    qualBuffer.append(" AND ");
	    qualBuffer.append("'").append(FIELD_PREV_ID).append("'=\"").append(qualValue(currentPageInstanceID)).append("\""); // reversed
	    final String qualification = qualBuffer.toString();
	    
	    final List entryList = helper.doGetSimpleEntryList(qualification);
	    if (entryList == null) {
	        if (logger.isDebugEnabled()) {
	            logger.debug("RemedyHandler#createPageBranchingPath: creating a page branch path for template " + templateInstanceID + ", submission " + customerSurveyInstanceID + ", current page " + currentPageInstanceID + ", next page " + nextPageInstanceID);
	        }
	        final SimpleEntry entry = new SimpleEntry();
	        entry.setSchemaName(schema);
	        entry.setEntryItems(new Hashtable());
	        entry.setEntryFieldValue(FIELD_SRV_ID, templateInstanceID);
	        entry.setEntryFieldValue(FIELD_CSRV_ID, customerSurveyInstanceID);
	        entry.setEntryFieldValue(FIELD_CURR_ID, nextPageInstanceID); // reversed
	        entry.setEntryFieldValue(FIELD_PREV_ID, currentPageInstanceID); // reversed
	        helper.doSetSimpleEntry(entry);
	    } else {
	        if (logger.isDebugEnabled()) {
	            logger.debug("RemedyHandler#createPageBranchingPath: page branch path already exists for template " + templateInstanceID + ", submission " + customerSurveyInstanceID + ", current page " + currentPageInstanceID + ", next page " + nextPageInstanceID);
	        }
	    }
	    Profiler.stop("RemedyHandler#createPageBranchingPath");
	}
	
	/**
	 * Finds the path record whose page field equals oldPageInstanceID, which is the record that
	 * led into that page, and sets its action field to "Delete". Nothing happens unless exactly
	 * one record matches.
	 */
	public void deletePageBranchingPath(String templateInstanceID, String customerSurveyInstanceID, String oldPageInstanceID) throws Exception {
	    final String FIELD_SRV_ID = "700000800";
	    final String FIELD_CSRV_ID = "700001398";
	    final String FIELD_PREV_ID = "700002304";
	    final String FIELD_CURR_ID = "700002303";
	    
	    Profiler.start("RemedyHandler#deletePageBranchingPath");
	    
	    final ArsHelper helper = new ArsHelper(getDefaultHelperContext(), "KS_SRV_PageBranchingPath");
	    final StringBuffer qualBuffer = new StringBuffer();
	    qualBuffer.append("'").append(FIELD_SRV_ID).append("'=\"").append(qualValue(templateInstanceID)).append("\"");
	    qualBuffer.append(" AND ");
	    qualBuffer.append("'").append(FIELD_CSRV_ID).append("'=\"").append(qualValue(customerSurveyInstanceID)).append("\"");
	    qualBuffer.append(" AND ");
	    qualBuffer.append("'").append(FIELD_CURR_ID).append("'=\"").append(qualValue(oldPageInstanceID)).append("\"");
	    final String qualification = qualBuffer.toString();
	    
	    final List entryList = helper.doGetSimpleEntryList(qualification);
	    if (logger.isDebugEnabled()) {
        	if (entryList != null && entryList.size() > 0) {
        	    logger.debug("RemedyHandler#deletePageBranchingPath: qual ["
    					   + qualification
    					   + "] on form [KS_SRV_PageBranchingPath"
    					   + "] resulted in [" + entryList.size()
    					   + "] results.");	
        	} else {
    			logger.debug("RemedyHandler#deletePageBranchingPath: qual ["
    							+ qualification
    							+ "] on form [KS_SRV_PageBranchingPath"
    							+ "] resulted in zero results.");		
        	}
		}
	    
	    if (entryList != null && entryList.size() == 1) {
	        final SimpleEntry entry = (SimpleEntry) entryList.get(0);
	        entry.setEntryFieldValue(ACTIONONE_FIELDID, "Delete");
	        helper.doSetSimpleEntry(entry);
	    }
	    
	    Profiler.stop("RemedyHandler#deletePageBranchingPath");
	}
	
	/**
	 * For each join row of the page's answers, updates the answer record whose request ID is in
	 * join field 70004108, setting its status to "2".
	 */
	public void deletePageAnswers(String templateInstanceID, String customerSurveyInstanceID, String pageInstanceID) throws Exception {
		ArsHelper helper = new ArsHelper(getHelperContext(), "KS_SRV_PageQuestionAnswers_join");
		String qualification = "'700000850'=\"" + qualValue(templateInstanceID) 
							+ "\" AND '700001850'=\"" + qualValue(customerSurveyInstanceID)
							+ "\" AND '700002303'=\"" + qualValue(pageInstanceID) + "\"";
		List entryList = helper.doGetSimpleEntryList(qualification);
		
		if (logger.isDebugEnabled()) {
        	if (entryList != null && entryList.size() > 0) {
        	    logger.debug("RemedyHandler: qual ["
    					   + qualification
    					   + "] on form [KS_SRV_PageQuestionAnswers_join"
    					   + "] resulted in [" + entryList.size()
    					   + "] results.");	
        	} else {
    			logger.debug("RemedyHandler: qual ["
    							+ qualification
    							+ "] on form [KS_SRV_PageQuestionAnswers_join"
    							+ "] resulted in zero results.");		
        	}
		}
		
		if (entryList != null) {
			Iterator itr = entryList.iterator();
			while(itr.hasNext()) {
				SimpleEntry entry = (SimpleEntry)itr.next();
				SimpleEntry answerEntry = new SimpleEntry();
				answerEntry.setSchemaName("KS_SRV_SurveyAnswer");
				answerEntry.setEntryItems(new Hashtable());
				answerEntry.setEntryFieldValue(REQUESTID_FIELDID, entry.getEntryFieldValue("70004108"));
				answerEntry.setEntryFieldValue(STATUS_FIELDID, "2");
				helper.doSetSimpleEntry(answerEntry);				
			}
		}
	}
	
	/**
	 * Fetches the answer's question attachment into a file named after the current time in
	 * milliseconds plus the original extension. For example, /work/report.pdf becomes
	 * /work/<millis>.pdf, and fileName is reduced to report.pdf. A name with no separator is used
	 * as the path unchanged.
	 */
	public void downloadAttachment(String answerInstanceID, String fileName) throws Exception{
		AttachmentInfo attachment = new AttachmentInfo(fileName, 0, 0, "");
		String ext = "";
		String fullPath = fileName;
		
		// Replace the file name part of the path with a timestamp, keeping the extension.
		int lastDot = fileName.lastIndexOf(".");
		int lastSeparator = fileName.lastIndexOf(File.separatorChar);
	
		if (lastSeparator != -1) {
			if (lastDot != -1 && lastDot > lastSeparator) {
				ext = fileName.substring(lastDot);
			}
			fullPath = fileName.substring(0, lastSeparator)+File.separatorChar 
					  + new Date().getTime() + ext;
			fileName = fileName.substring(lastSeparator+1);		
		}
		
		final int maxLength = 255;
		
		// Truncate paths longer than the maximum length.
		if (fullPath.length() > maxLength) {
		        int n = fullPath.length() - maxLength;
				if(logger.isDebugEnabled())
				    logger.debug("RemedyHandler.downloadAttachment:: '"+ fullPath +"' is too long by " + n + " characters.  Need to chop the filename.");
				
				if (n > fileName.length()) {
				    // Their directory name is too long.  Throw an error
				    String msg = "RemedyHandler.downloadAttachment:: Work directory name is too long to store attachments.";
				    if(logger.isDebugEnabled())
				        logger.debug(msg);
				    throw (new Exception (msg));
				}
				fullPath = fullPath.substring(0, 255);
		}
		attachment.setValue(fullPath);
		
		ArsPrecisionHelper helper = new ArsPrecisionHelper(getHelperContext().getContext());
		String qualification = "'" + ATTACHMENTTYPE_FIELDID + "'=\"Question Attachment\" and '" 
			+ ATTACHMENTFORM_FIELDID + "'=\"KS_SRV_SurveyAnswer\" and '"
			+ ATTACHMENTFORMID_FIELDID + "'=\"" + qualValue(answerInstanceID) + "\"";
		
		String[] aFieldID = {REQUESTID_FIELDID};
		
		SimpleEntry entryList[] = helper.getSimpleEntryList(RESOURCES_FORM, qualification, aFieldID);
		
		if (logger.isDebugEnabled()) {
			if (entryList != null && entryList.length > 0) {
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [" + RESOURCES_FORM + "] resulted in [" +  entryList.length + "] results.");
			} else {
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [" + RESOURCES_FORM +"] resulted in zero results.");
			}
		}
		
		// Nothing is downloaded when no matching attachment record exists, and the method still
		// returns normally.
		if (entryList != null && entryList.length > 0) {
			NameID schemaID = new NameID(RESOURCES_FORM);
			long fid = Long.parseLong(ATTACHMENTFILE_FIELDID);
			FieldID fieldID = new FieldID(fid);
			SimpleEntry entry = entryList[0];
			EntryID entryID = new EntryID(entry.getEntryFieldValue(REQUESTID_FIELDID));
			Util.ARGetEntryBlob(getHelperContext().getContext(), schemaID, entryID,fieldID,attachment);		
		}		
	}
	/**
	 * Saves the attachment held in fieldId of attEntry under path (by default the context's work
	 * directory), naming the file with a millisecond timestamp plus the original extension.
	 * Returns the original base file name, not the saved path. Both backslash and slash prefixes
	 * are stripped, so C:\dir\a.txt and /dir/a.txt both give a.txt.
	 */
	public String downloadExtAttachment(SimpleEntry attEntry, String fieldId, String path) throws Exception{
		String fileName = "";
		
		if (path == null) {
			path = FULL_PATH_TO_CONTEXT+"work";
		}
		File saveDir = new File(path);

		// A directory that cannot be created is only logged at warn level, and the method carries
		// on.
		if (!saveDir.exists()) {
						  boolean worked = saveDir.mkdirs();
						  if (!worked) {
							  logger.warn("Could not create directory to save attachment: "+path);
						  }
		}
				
		
		SimpleEntryItems entryItem = (SimpleEntryItems)attEntry.getEntryItems().get(fieldId);
		AttachmentInfo temp = (AttachmentInfo)entryItem.getValue().getValue();
		fileName = temp.getName();
		
		if (fileName != null) {
			fileName = fileName.substring(fileName.lastIndexOf("\\")+1, fileName.length());
			fileName = fileName.substring(fileName.lastIndexOf("/")+1, fileName.length());
			path = saveDir.getAbsolutePath()+File.separatorChar+fileName;
			AttachmentInfo attachment = new AttachmentInfo(path, 0, 0, "");
			String ext = "";
			
			int lastDot = fileName.lastIndexOf(".");
			
			if (lastDot != -1 && lastDot > fileName.lastIndexOf(File.separatorChar)) {
				ext = fileName.substring(lastDot);
			}
			
			path = saveDir.getAbsolutePath()+File.separatorChar 
					  + new Date().getTime() + ext;
			
			final int maxLength = 255;
			
			// Truncate paths longer than the maximum length.
			if (path.length() > maxLength) {
			        int n = path.length() - maxLength;
					if(logger.isDebugEnabled())
					    logger.debug("RemedyHandler.downloadExtAttachment:: '"+ path +"' is too long by " + n + " characters.  Need to chop the filename.");
					String temPath = saveDir.getAbsolutePath()+File.separatorChar;				
					if (temPath.length() >= maxLength-1) {
					    // Their directory name is too long.  Throw an error
					    String msg = "RemedyHandler.downloadExtAttachment:: Work directory name is too long to store attachments.";
					    if(logger.isDebugEnabled())
					        logger.debug(msg);
					    throw (new Exception (msg));
					}
					path = path.substring(0, 255);
			}
			attachment.setValue(path);
			
			EntryID entryID = null;
			// Request IDs longer than 15 characters are treated as join-form IDs and wrapped in
			// JoinEntryID.
			if (attEntry.getEntryFieldValue(REQUESTID_FIELDID).length() > 15) {
				entryID = new JoinEntryID(attEntry.getEntryFieldValue(REQUESTID_FIELDID));
			} else {
				entryID = new EntryID(attEntry.getEntryFieldValue(REQUESTID_FIELDID));
			}
						
			Util.ARGetEntryBlob(getHelperContext().getContext(), new NameID(attEntry.getSchemaName()),entryID,new FieldID(Long.parseLong(fieldId)),attachment);			
		}
		return fileName;
	}	
	
	/**
	 * Exports one schema definition through ARExport with the "Default Admin View" view and
	 * returns the export text.
	 */
	public String exportSchema(String schemaName) throws Exception {
		String schemaDetails = "";
		StructItemInfo[] info = new StructItemInfo[1];
		info[0] = new StructItemInfo(1, new NameID(schemaName), null);
		
		schemaDetails = Util.ARExport(getHelperContext().getContext(), info, new NameID("Default Admin View"), 0, null);
		
		return schemaDetails;
	}
	
	/**
	 * Returns an empty Properties until loadProperties has stored a non-empty set.
	 */
	public static Properties getProperties() {
		if (RemedyHandler.isPropertiesLoaded()) {
			return RemedyHandler.loadedProperties;
		} else {
			return new Properties();
		}
	}
	
	/**
	 * Records an error message, a timestamp in yyyy-MM-dd'T'HH:mm:ssZ form and its source on the
	 * exception form, using the default context. Blank messages are skipped. Messages over 5000
	 * characters are cut to 4996 plus "...", so a 6000-character message is stored as 4999
	 * characters. Any failure is swallowed after a debug log, so callers never get an exception
	 * from here.
	 */
	public static void writeExceptionToRemedy(String errorMessage, String source) {
	    if(errorMessage == null || errorMessage.trim().length() == 0)
	        return;
		try {
			final ArsHelper helper = new ArsHelper(getDefaultHelperContext(), EXCEPTION_FORM);
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			helper.setSimpleDateFormat(sdf.toPattern());
			final SimpleEntry entry = new SimpleEntry();
			entry.setSchemaName(EXCEPTION_FORM);
			entry.setEntryItems(new Hashtable());
			String time = sdf.format(new Date());
			String displayMessage = errorMessage;
			if (displayMessage.length() > 5000) {
				displayMessage = displayMessage.substring(0,4996);
				displayMessage = displayMessage+"...";
			}
			entry.setEntryFieldValue("700000200", time);
			entry.setEntryFieldValue("700000201", source);
			entry.setEntryFieldValue("700000203", "Kinetic Survey");
			entry.setEntryFieldValue("700000202", displayMessage);						
		
			helper.doSetSimpleEntry(entry);
		} catch (Exception e) {
		    SurveyLogger.getLogger().debug("Could not log error to Remedy: " + errorMessage);
		}
	}
	
	/**
	 * Returns the lookup-value field of the record with the given request ID on fromForm, or an
	 * empty string when sessionId is null or nothing matches.
	 */
	public String getLookupId(String fromForm, String sessionId) throws Exception {
		if (sessionId == null) {
			return "";
		}
		String retVal = "";
		
		ArsPrecisionHelper helper = new ArsPrecisionHelper(getHelperContext().getContext());
		String qualification = "'" + REQUESTID_FIELDID + "'=\"" + qualValue(sessionId) + "\"";
		String[] fieldID = {LOOKUP_VALUE_ID_FIELDID};
		
		SimpleEntry entryList[] = helper.getSimpleEntryList(fromForm, qualification, fieldID);
		SimpleEntry entry = null;

		if (logger.isDebugEnabled()) {
			if (entryList != null && entryList.length > 0) {
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [" + fromForm + "] resulted in [" + entryList.length + "] results.");
			} else {
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [" + fromForm + "] resulted in zero results.");
			}
		}
		if (entryList != null && entryList.length > 0) {
			entry = entryList[0];
			retVal = entry.getEntryFieldValue(LOOKUP_VALUE_ID_FIELDID);
		}
		return retVal;
	}	
	
	/**
	 * Returns "false" when the submission already has answers on the page. Failing that, it
	 * returns "false" when a branching-path record has this page in its next-page field, meaning
	 * the user has already moved on from it. Only when both counts are zero does it return "true".
	 * The answer count is not filtered by template.
	 */
	public String getIsPageNew(String templateId, String submissionId, String pageId) throws Exception {
	    String retVal = "true";
	    final String form = "KS_SRV_PageQuestionAnswers_join";
	    
	    ArsPrecisionHelper helper = new ArsPrecisionHelper(getHelperContext().getContext());
		final String qual = "'700001850'=\"" + qualValue(submissionId) + "\" AND '700002303'=\"" + qualValue(pageId) + "\"";
		
		final Integer answerCount = helper.getEntryCount(form, qual);
		if (answerCount > 0) {
		    retVal = "false";
		    if (logger.isDebugEnabled()) {
		        logger.debug("RemedyHandler#getIsPageNew: qual ["
					   + qual
					   + "] on form [" + form 
					   + "] resulted in [" + answerCount
					   + "] results.");		        
		    }
		} else {
		    // better check the page branching table
			final String form2 = "KS_SRV_PageBranchingPath";
		    helper = new ArsPrecisionHelper(getHelperContext().getContext());
			final String qual2 = "'" + RemedyHandler.SURVEYTEMPLATE_INSTANCEID_FIELDID + "'=\"" + qualValue(templateId) + "\" AND '" + RemedyHandler.CUSTOMERSESSION_FIELDID + "'=\"" + qualValue(submissionId) + "\" AND '" + RemedyHandler.NEXTPAGEINSTANCEID_FIELDID + "'=\"" + qualValue(pageId) + "\"";
			
			final Integer pathCount = helper.getEntryCount(form2, qual2);
			if (pathCount > 0) {
			    retVal = "false";
			}
			
		    if (logger.isDebugEnabled()) {
		        logger.debug("RemedyHandler#getIsPageNew: qual ["
					   + qual2
					   + "] on form [" + form2 
					   + "] resulted in [" + pathCount
					   + "] results.");
		    }
		}
		
		if (logger.isDebugEnabled()) {
		    logger.debug("RemedyHandler#getIsPageNew for submission: " + submissionId + " page " + pageId + " isPageNew = " + retVal);
		}
		return retVal;
	}
	
	/**
	 * Counts the template records for one application name, excluding the SYSTEM_DEFAULTS
	 * category, by fetching the full list and taking its size.
	 */
	int getLicensedSurveyCount() throws Exception {
		ArsHelper helper = new ArsHelper(getHelperContext(), TEMPLATE_FORM);
		String listQualification = "'Application' = \"Kinetic Survey\" AND 'Category' != \"SYSTEM_DEFAULTS\"";
		List list = helper.doGetSimpleEntryList(listQualification);
		if (logger.isDebugEnabled()) {
			if (list != null && list.size() > 0) {
				logger.debug("RemedyHandler: qual ["
							+ listQualification
							+ "] on form ["
							+ TEMPLATE_FORM
							+ "] resulted in ["
							+ list.size()
							+ "] results.");
			} else {
				logger.debug("RemedyHandler: qual ["
							+ listQualification
							+ "] on form ["
							+ TEMPLATE_FORM
							+ "] resulted in zero results.");		
			}
		}
		return list.size();			
	}	

	/**
	 * Same count for a second application name, also excluding the LAUNCHER_TEMPLATES category.
	 */
	int getLicensedRequestCount() throws Exception {
		ArsHelper helper = new ArsHelper(getHelperContext(), TEMPLATE_FORM);
		String listQualification = "'Application' = \"Kinetic Request\" AND 'Category' != \"SYSTEM_DEFAULTS\" AND 'Category' != \"LAUNCHER_TEMPLATES\"";
		List list = helper.doGetSimpleEntryList(listQualification);
		if (logger.isDebugEnabled()) {
			if (list != null && list.size() > 0) {
				logger.debug("RemedyHandler: qual ["
							+ listQualification
							+ "] on form ["
							+ TEMPLATE_FORM
							+ "] resulted in ["
							+ list.size()
							+ "] results.");
			} else {
				logger.debug("RemedyHandler: qual ["
							+ listQualification
							+ "] on form ["
							+ TEMPLATE_FORM
							+ "] resulted in zero results.");		
			}
		}
		return list.size();			
	}	
	
	public String getRedirectDestination(String surveyInstanceID, String currentContext) {
		String retVal = "";
		try {
			if (surveyInstanceID != null && surveyInstanceID.trim().length() > 0) {
			    final Template template = TemplateCache.getTemplateByInstanceId(surveyInstanceID);
			    if (template == null) {
			        throw new Exception(SURVEY_NOT_FOUND_MESSAGE);
			    }
			    
			    final String categoryID = template.getEntry().getEntryFieldValue(RemedyHandler.CATEGORY_INSTANCE_ID);
			    
			    Catalog catalog = CatalogCache.getCatalogByInstanceId(categoryID);
			    if (catalog!=null ) {
				    String action = catalog.getEntry().getEntryFieldValue(RemedyHandler.LOGOUT_ACTION);
				    String dest = catalog.getEntry().getEntryFieldValue(RemedyHandler.LOGOUT_DESTINATION);
				    if (action.equalsIgnoreCase("go to template")) {
				    	retVal = currentContext + "/DisplayPage?srv=" + dest;
				    } else if (action.equalsIgnoreCase("go to url")) {
				    	if (dest.indexOf("://") < 0) {
				    		retVal = "http://" + dest;
				    	} else {
				    		retVal = dest;
				    	}
				    }
			    }
			} 
		} catch (Exception e1) {
		    logger.debug("Retrieving category fields for logout action failed.", e1);
		}
		
		try {
			if (retVal.trim().length() == 0) {
			// get the url to return to from configuration manager.
				String home = getConfigurationValue("Logout Return Page");
				if (home.length() > 0) {
					String templateQual = "'" + DISPLAY_NAME_FIELDID + "'=\"" + qualValue(home) + "\"";
					SimpleEntry template = getSurveyTemplate(templateQual);
					String baseURL = template.getEntryFieldValue(MIDTIERSERVER_FIELDID);
					retVal = baseURL + "DisplayPage?name=" + home;
				}
			}					
		} catch (Exception e2) {
		    logger.debug("Retrieving Logout Return Page configuration value failed.", e2);
		}
        if (logger.isDebugEnabled()) logger.debug("Retrieved logout return page [" + retVal  + "].");
		return retVal;		
	}
	
	/**
	 * Reads the three authentication fields of the template with the given instance ID through a
	 * default context; no match throws.
	 */
	public static SimpleEntry getAuthenticationTemplateFields(String templateInstanceId) throws Exception {
		ArsPrecisionHelper aph = new ArsPrecisionHelper(getDefaultHelperContext().getContextCopy());
		String[] includeFields = {AUTHENTICATION_REQUIRED, AUTHENTICATION_TYPE, AUTHENTICATION_URL};
		StringBuffer qual = new StringBuffer("'");
		qual.append(INSTANCEID_FIELDID);
		qual.append("'=\"");
		qual.append(qualValue(templateInstanceId));
		qual.append("\"");

		SimpleEntry entry = aph.getFirstSimpleEntry(TEMPLATE_FORM, qual.toString(), includeFields);
		if (entry == null) {
			throw new Exception("Template ID is incorrect.  No item found.");
		}
		
		return entry;
	}	
	
	/**
	 * Queries the helper's form through ArsPrecisionHelper with the helper's timezone offset,
	 * requesting every field the helper lists except the one with ID 15. Returns a fixed-size list
	 * backed by the result array.
	 */
	public List getSimpleEntriesList(ArsHelper helper, String qualification) throws Exception{
		ArsPrecisionHelper precisionHelper = new ArsPrecisionHelper(helper.getHelperContext());
		precisionHelper.setTimezoneOffset(helper.getHelperContext().getTimezoneOffset());
		Field[] fields = helper.getFieldList();
		ArrayList fieldIdsVector = new ArrayList();
		for(int i=0; i < fields.length; i++) {
			if (fields[i].getFieldID().getValue() != 15) {
				fieldIdsVector.add(fields[i].getFieldID().toString());
			}
		}
		String[] fieldIds=new String[fieldIdsVector.size()];
		for(int i=0; i < fieldIdsVector.size(); i++) {
			fieldIds[i] = fieldIdsVector.get(i).toString();
		}
		SimpleEntry[]entries=precisionHelper.getSimpleEntryList(helper.getSchemaName(),qualification,fieldIds);
		
		return Arrays.asList(entries);
	}
	
	/**
	 * Tests support by running getSimpleEntriesList on the page-questions form for a single
	 * request ID. Success sets supportForLongFields; any Throwable returns false and leaves the
	 * flag unchanged.
	 */
	public static boolean checkSupportForLongFields() {
		try {
			RemedyHandler rh = new RemedyHandler();
			ArsHelper helper = new  ArsHelper(getDefaultHelperContext(), SURVEY_PAGE_QUESTIONS_FORM);
			String qualification = "'" + RemedyHandler.REQUESTID_FIELDID + "'=\"000000000000001\"";
			rh.getSimpleEntriesList(helper, qualification);
			supportForLongFields = true;
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
	
	/**
	 * Tests support by requesting the transient field from the first question record matching
	 * '1'!=$\NULL$. If the call succeeds, supportForTransientFields is set.
	 */
	public static boolean checkSupportForTransientFields() {
		try {
			ArsPrecisionHelper helper = new ArsPrecisionHelper(getDefaultHelperContext());
			String formName = SURVEY_QUESTIONS_FORM;
			String qual = "'1'!=$\\NULL$";
			String[] fieldIds = {SURVEY_QUESTION_TRANSIENT_ID};
			helper.getFirstSimpleEntry(formName, qual, fieldIds);
			supportForTransientFields = true;
			return true;
		} catch (Throwable e) {
			return false;
		}
	}	
	
	/**
	 * Same test for field 124 on the User form. The flag it sets gates isForcePwdChange.
	 */
	public static boolean checkSupportForUserPasswordChange() {
		try {
			ArsPrecisionHelper helper = new ArsPrecisionHelper(getDefaultHelperContext());
			String formName = "User";
			String qual = "'1'!=$\\NULL$";
			String[] fieldIds = {"124"};
			helper.getFirstSimpleEntry(formName, qual, fieldIds);
			supportForUserPasswordChange = true;
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
	
	/**
	 * Stores the offset and pushes it into the current context only when it differs; failures are
	 * ignored.
	 */
	public void setTimezoneOffset(int tzOffset) {
        this.tzOffset = tzOffset;
        try {
            final HelperContext hc = getHelperContext();
            if (hc != null && hc.getTimezoneOffset() != tzOffset) {
                hc.setTimezoneOffset(tzOffset);
            }
        } catch (Exception e) {
        }
	}
	
	public int getTimezoneOffset() {
	    return this.tzOffset;
	}
	
	/**
	 * Returns true only when password-change support was detected and the User record with login
	 * arLogin has field 124 equal to "Yes", ignoring case.
	 */
	public static boolean isForcePwdChange(final String arLogin) throws Exception {
	    if (supportForUserPasswordChange) {
			final ArsPrecisionHelper helper = new ArsPrecisionHelper(getDefaultHelperContext());
			final String qual = "'101'=\"" + qualValue(arLogin) + "\"";
			final String[] fieldIds = {"124"};
			final SimpleEntry userEntry = helper.getFirstSimpleEntry("User", qual, fieldIds);
			if (userEntry != null && userEntry.getEntryItems().containsKey("124")) {
			  final String resetPassword = userEntry.getEntryFieldValue("124");
			  if (resetPassword.equalsIgnoreCase("Yes")) {
			      return true;
			  }
			}
		}
	    return false;
	}
	
	/**
	 * First logs in as the user with the current password; an ARException there is reported as an
	 * incorrect current password. The change is then submitted on the "User Password Change" form
	 * under that user's own context, and a server error is reported as the first status message's
	 * appended text. If the force-change flag is still set afterwards, the update is treated as
	 * failed.
	 */
	public static void changeUserPwd(String arLogin, String cPwd, String nPwd, String nPwdConfirm) throws Exception {
	    HelperContext hc = null;
	    try {
	        hc = new HelperContext(arLogin, cPwd, getDefaultHelperContext().getServerName(), getDefaultHelperContext().getTcpPort(), getDefaultHelperContext().getRpcPort());
			if (!RemedyHandler.API_IMPERSONATE_USER) {
				hc.setClientType(RemedyHandler.DEFAULT_CLIENT_TYPE);
			}
	        hc.login();
	    } catch (ARException e) {
	        throw new Exception("The current password is incorrect.");
	    }
	    
	    final String passwordForm = "User Password Change";
	    final SimpleEntry passwordEntry = new SimpleEntry();
	    passwordEntry.setSchemaName(passwordForm);
	    final ArsHelper helper = new ArsHelper(hc, passwordForm);
		
	    passwordEntry.setEntryFieldValue("101", arLogin);
	    passwordEntry.setEntryFieldValue("102", cPwd);
	    passwordEntry.setEntryFieldValue("123", nPwd);
	    passwordEntry.setEntryFieldValue("125", nPwdConfirm);
	    
	    try {
	        helper.doSetSimpleEntry(passwordEntry);
	    } catch (ARException e) {
	        if (SurveyLogger.getLogger().isDebugEnabled()) {
	            SurveyLogger.getLogger().debug(e.getMessage());
	        }
	        String msg = "An error has occurred on the server.";
	        final StatusInfo[] statusInfo = e.getLastStatus();
	        if (statusInfo != null && statusInfo.length > 0) {
	            final StatusInfo errorInfo = statusInfo[0];
	            msg = errorInfo.getAppendedText();
	        }
	        throw new Exception(SurveyUtilities.fixForHTML(msg));
	    }
	    
	    if (isForcePwdChange(arLogin)) {
	        throw new Exception("The password could not be updated, please contact your Administrator.");
	    }
	}
	
	/**
	 * A type ending in "srv" matches the template by instance ID; any other type matches by
	 * display name. Returns the template's catalog instance ID, or null when no template matches.
	 */
	public static String findCatalogIdFromTemplate(final String type, final String templateId) throws Exception {
	    final String typeField = type.endsWith("srv") ? INSTANCEID_FIELDID : DISPLAY_NAME_FIELDID;
	    final ArsPrecisionHelper helper = new ArsPrecisionHelper(getDefaultHelperContext());
	    final String[] fieldIds = {CATEGORY_INSTANCE_ID};

	    final StringBuilder qual = new StringBuilder("'");
	    qual.append(typeField);
	    qual.append("' = \"");
	    qual.append(qualValue(templateId));
	    qual.append("\"");

	    final SimpleEntry template = helper.getFirstSimpleEntry(TEMPLATE_FORM, qual.toString(), fieldIds);
	    
	    String catalogId = null;
	    if (template != null) {
	        catalogId = template.getEntryFieldValue(CATEGORY_INSTANCE_ID);
	    }
	    
	    return catalogId;
	}
	
	/**
	 * Returns the instance ID of the template with the given name in the given catalog, or null
	 * when there is none.
	 */
	public static String findCatalogTemplateByName(final String catalogId, final String name) throws Exception {
	    final ArsPrecisionHelper helper = new ArsPrecisionHelper(getDefaultHelperContext());
	    final String[] fieldIds = {INSTANCEID_FIELDID};

	    final StringBuilder qual = new StringBuilder("'");
	    qual.append(CATEGORY_INSTANCE_ID);
	    qual.append("' = \"");
	    qual.append(qualValue(catalogId));
	    qual.append("\" AND '");
	    qual.append(SURVEYTEMPLATE_NAME_FIELDID);
	    qual.append("' = \"");
	    qual.append(qualValue(name));
	    qual.append("\"");

	    final SimpleEntry template = helper.getFirstSimpleEntry(TEMPLATE_FORM, qual.toString(), fieldIds);
	    
	    String templateId = null;
	    if (template != null) {
	        templateId = template.getEntryFieldValue(INSTANCEID_FIELDID);
	    }
	    
	    return templateId;
	}
	
	/**
	 * Reads the field's size limit from the global form cache. An unknown form or field throws,
	 * after the profiler timer has been stopped.
	 */
	public int getFieldLimit(final String formName, final String fieldId) throws Exception {
	    Profiler.start("RemedyHandler#getFieldLimit");
	    final Form form = ArsHelper.getGlobalFormCache().getForm(formName);
	    if (form == null) {
	        Profiler.stop("RemedyHandler#getFieldLimit");
	        throw (new Exception("Form: " + formName + " does not exist on server"));
	    }
	    
	    final Integer limit = form.getFieldLimit(fieldId);
	    if (limit == null) {
	        Profiler.stop("RemedyHandler#getFieldLimit");
	        throw (new Exception("Field: " + fieldId + " does not exist on form: " + formName));
	    }
	    
	    Profiler.stop("RemedyHandler#getFieldLimit");
	    return limit.intValue();
	}
	
	/**
	 * Fetches the full customer survey record for the submission with the default context. Any
	 * failure is logged at error level and null is returned, and the profiler timer is stopped in
	 * both cases.
	 */
	public static SimpleEntry getSubmissionEntry(final String submissionId) {
	    Profiler.start("RemedyHandler#getSubmissionEntry");
	    final StringBuilder qual = new StringBuilder("'");
	    qual.append(INSTANCEID_FIELDID);
	    qual.append("' = \"");
	    qual.append(qualValue(submissionId));
	    qual.append("\"");

	    SimpleEntry submissionEntry = null;
	    try {
		    final ArsPrecisionHelper helper = new ArsPrecisionHelper(getDefaultHelperContext());
		    submissionEntry = helper.getFirstSimpleEntry(CUSTOMER_SURVEY_FORM, qual.toString());
	    } catch (Exception e) {
	    	// log and return null on failure
	    	SurveyLogger.getLogger().error("RemedyHandler#getSubmissionEntry error: ", e);
	    }
	    
	    Profiler.stop("RemedyHandler#getSubmissionEntry");
	    return submissionEntry;
	}
}
