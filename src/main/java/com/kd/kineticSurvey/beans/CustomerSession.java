package com.kd.kineticSurvey.beans;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.ParameterHandler;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.ksr.beans.Answer;
import com.kd.ksr.beans.Page;
import com.kd.ksr.beans.Template;
import com.kd.ksr.cache.AnswerCache;
import com.kd.ksr.cache.TemplateCache;
import com.kd.ksr.cache.beans.SubmissionAnswers;
import com.kd.ksr.profiling.Profiler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class CustomerSession {

	private boolean anonymous;

	private String lastName;

	private String surveyMethod;

	private String locale;

	private String firstName;

	private String customerSessionInstanceID;

	private String ipCallerId;

	private Hashtable customerSurveys;

	private CustomerSurvey currentSurvey;

	private RemedyHandler remedyHandler;

	private HttpServletRequest request;

	private UserContext userContext;

	// Logger
	private static Logger logger;

	// Constructor
	public CustomerSession(HttpServletRequest request, RemedyHandler remedyHandler) throws Exception {
		this.setRequest(request);
		this.setRemedyHandler(remedyHandler);
		logger = SurveyLogger.getLogger();
	}

	// Constructor
	public CustomerSession(HttpServletRequest request, RemedyHandler remedyHandler, String ipCallerId) throws Exception {
		this(request, remedyHandler);
		this.setIpCallerId(ipCallerId);
	}

	/**
	 * Servlet parameter maps hold a String[] per name, and only the first value is used. The
	 * result is null when the name is absent.
	 */
	private String getParameter(Map map, String paramName) {
		String param = null;
		if (map.containsKey(paramName)) {
			param = ((String[]) map.get(paramName))[0];
		}
		return param;
	}

	/**
	 * Builds the survey for this request. The template is chosen by the first parameter present
	 * among the targeted customer survey id, the survey instance id and the survey name. The
	 * templateID parameter is used only as a last fallback, and an Exception carrying
	 * SURVEY_NOT_FOUND_MESSAGE is thrown when nothing matches.
	 */
	public CustomerSurvey initializeSurvey(Map parameterMap) throws Exception {
		Profiler.start("CustomerSurvey#initializeSurvey");
		// This is the survey template object
		SimpleEntry surveyTemplateEntry = null;

		SimpleEntry customerSurveyBaseEntry = null; // this object is the one used
		// to store the customer
		// survey information.

		CustomerSurvey customerSurvey = null;
		Template template = null;

		String paramCsrv = this.getParameter(parameterMap, ParameterHandler.CUSTOMERSURVEY_INSTANCEID_PARAM);

		String paramTemplateId = this.getParameter(parameterMap, ParameterHandler.SURVEYINSTANCEID_PARAM);
		String paramTemplateName = this.getParameter(parameterMap, ParameterHandler.SURVEYNAME_PARAM);

		String paramTemplateID = this.getParameter(parameterMap, "templateID");
		String paramPageID = this.getParameter(parameterMap, "pageID");
		String paramSessionID = this.getParameter(parameterMap, "sessionID");
		String paramSurveyRequestID = this.getParameter(parameterMap, "surveyRequestID");

		// if we have a targeted survey, then attempt to find the
		// customer survey, and get the template from that
		if (paramCsrv != null) {
			// A targeted survey requires a matching customer survey record. Its template is then
			// taken from that record's field, not from the request parameters.
			String surveyQualification = this.generateTargetedSurveyQualification(parameterMap, paramSurveyRequestID);
			customerSurveyBaseEntry = remedyHandler.getTargetedSurvey(surveyQualification);

			// select the template
			template = TemplateCache.getTemplateByInstanceId(customerSurveyBaseEntry.getEntryFieldValue(RemedyHandler.SURVEYTEMPLATE_INSTANCEID_FIELDID));
		} else if (paramTemplateId != null) {
			// select the template
			template = TemplateCache.getTemplateByInstanceId(paramTemplateId);
		} else if (paramTemplateName != null) {
			template = TemplateCache.getTemplateByDisplayName(paramTemplateName);
		}

		// if at this point no template has been found, attempt to use the template Id from the paramTemplateID
		if (template == null && paramTemplateID != null) {
			template = TemplateCache.getTemplateByInstanceId(paramTemplateID);
		}
		// At this point we must be able to find a template, otherwise a SURVEY_NOT_FOUND_MESSAGE
		// exception is thrown
		if (template == null) {
			throw new Exception(RemedyHandler.SURVEY_NOT_FOUND_MESSAGE);
		} else {
			// grab the entry
			surveyTemplateEntry = template.getEntry();
		}

		// *********************** Targeted Survey Initialization
		// ***********************
		if (customerSurveyBaseEntry != null) {
			if (logger.isDebugEnabled())
				logger.debug("Initializing targeted survey.");

			this.setAnonymous(false);

			Profiler.start("CustomerSurvey#initializeSurvey - Build Targeted CustomerSurvey");

			// Create a new customer survey object
			Profiler.start("CustomerSurvey#initializeSurvey - Initialize Targeted CustomerSurvey");
			customerSurvey = new CustomerSurvey(this.getRequest().getLocale(), surveyTemplateEntry, remedyHandler, customerSurveyBaseEntry);
			Profiler.stop("CustomerSurvey#initializeSurvey - Initialize Targeted CustomerSurvey");

			// Loads the survey information for the targeted survey
			Profiler.start("CustomerSurvey#initializeSurvey - Load Targeted CustomerSurvey Info");
			customerSurvey.loadSurveyInfo();
			Profiler.stop("CustomerSurvey#initializeSurvey - Load Targeted CustomerSurvey Info");

			Profiler.stop("CustomerSurvey#initializeSurvey - Build Targeted CustomerSurvey");

			// For targeted surveys, the request parameters always override the values loaded from
			// the record.
			if (paramTemplateID != null) {
				customerSurvey.setSurveyTemplateInstanceID(paramTemplateID);
			}
			if (paramPageID != null) {
				customerSurvey.setPageInstanceID(paramPageID);
			}
			if (paramSurveyRequestID != null) {
				customerSurvey.setCustomerSurveyRequestID(paramSurveyRequestID);
			}
		} else {
			// *********************** Non-Targeted Survey Initialization
			// ***********************
			if (logger.isDebugEnabled())
				logger.debug("Initializing non-targeted survey.");

			// a surveyRequestID without the csrv parameter is an illegal state
			if (paramSurveyRequestID != null && !paramSurveyRequestID.equals("null")) {
				throw new Exception("Illegal state, the surveyRequestID parameter is present but the csrv parameter is missing.");
			}

			Profiler.start("CustomerSurvey#initializeSurvey - Build Anonymous CustomerSurvey");
			// just work with this object for now
			Profiler.start("CustomerSurvey#initializeSurvey - Initialize Anonymous CustomerSurvey");
			customerSurvey = new CustomerSurvey(this.getRequest().getLocale(), surveyTemplateEntry, remedyHandler);
			Profiler.stop("CustomerSurvey#initializeSurvey - Initialize Anonymous CustomerSurvey");

			Profiler.start("CustomerSurvey#initializeSurvey - Load Anonymous CustomerSurvey Info");
			customerSurvey.loadSurveyInfo();
			Profiler.stop("CustomerSurvey#initializeSurvey - Load Anonymous CustomerSurvey Info");

			Profiler.stop("CustomerSurvey#initializeSurvey - Build Anonymous CustomerSurvey");

			// For anonymous surveys, the request parameters only fill values that loading left
			// null.
			if (paramTemplateID != null && customerSurvey.getSurveyTemplateInstanceID() == null) {
				customerSurvey.setSurveyTemplateInstanceID(paramTemplateID);
			}
			if (paramPageID != null && customerSurvey.getPageInstanceID() == null) {
				customerSurvey.setPageInstanceID(paramPageID);
			}
			if (paramSurveyRequestID != null && customerSurvey.getCustomerSurveyRequestID() == null) {
				customerSurvey.setCustomerSurveyRequestID(paramSurveyRequestID);
			}
		}

		// A posted page keeps the session id it was shown with (its uploads wait under that id).
		if (paramSessionID != null) {
			customerSurvey.setCustomerSessionInstanceID(paramSessionID);
		}

		// Method to add survey session information
		this.addTemplateSessionInformation(customerSurvey);

		// build the user context
		buildUserContext(surveyTemplateEntry, remedyHandler);

		// Set the CustomerSession in each instance
		customerSurvey.setCustomerSession(this);

		if (logger.isDebugEnabled())
			logger.debug("Survey {" + customerSurvey.getSurveyTemplateName() + "} initialized.");

		// This runs last so that the template and customer survey ids it queries by are final.
		this.replaceCustomHeaderDynamicText(customerSurvey);
		Profiler.stop("CustomerSurvey#initializeSurvey");
		return customerSurvey;
	}

	/**
	 * Reuses the survey's session id when it already has one. Otherwise it issues a new GUID and
	 * writes that GUID to both this session and the survey, so the two always agree afterwards.
	 */
	public CustomerSurvey addTemplateSessionInformation(CustomerSurvey customerSurvey) throws Exception {
		Profiler.start("CustomerSession#addTemplateSessionInformation");
		// If the customer session does not exist (just initialized original survey)
		if (customerSurvey.getCustomerSessionInstanceID() == null) {
			// Let's grab a new customer session
			this.setCustomerSessionInstanceID(remedyHandler.retrieveNewGUID());
			customerSurvey.setCustomerSessionInstanceID(this.getCustomerSessionInstanceID());
		} else {
			this.setCustomerSessionInstanceID(customerSurvey.getCustomerSessionInstanceID());
		}

		// Call to check deployment file
		customerSurvey.checkFileDeployment();

		// Set new survey as current survey
		this.setCurrentSurvey(customerSurvey);

		customerSurvey.setIpCallerId(this.getIpCallerId());
		Profiler.stop("CustomerSession#addTemplateSessionInformation");
		return customerSurvey;
	}

	/**
	 * The targeting key is chosen in this order: the customer survey instance id, then the
	 * customer survey request id, then the surveyRequestID argument. An empty argument counts as
	 * absent.
	 */
	private String generateTargetedSurveyQualification(Map parameterMap, String surveyRequestID) throws Exception {
		// This will generate the returned qualification
		String surveyQualification = null;

		// search the parameter map for the appropriate targeting
		// parameter
		if (parameterMap.containsKey(ParameterHandler.CUSTOMERSURVEY_INSTANCEID_PARAM)) {
			String[] id = new String[1];

			id = (String[]) parameterMap.get(ParameterHandler.CUSTOMERSURVEY_INSTANCEID_PARAM);

			surveyQualification = "'179'=\"" + this.escapeQualificationValue(id[0]) + "\"";
		} else if (parameterMap.containsKey(ParameterHandler.CUSTOMERSURVEY_REQUESTID_PARAM)) {
			String[] id = new String[1];

			id = (String[]) parameterMap.get(ParameterHandler.CUSTOMERSURVEY_REQUESTID_PARAM);

			// Request ids are left-padded with zeros to 15 characters before matching.
			surveyQualification = "'1'=\"" + this.padItem(this.escapeQualificationValue(id[0]), "0", 15) + "\"";
			// otherwise fall back to the passed in survey request id
		} else if (surveyRequestID != null && surveyRequestID.length() > 0) {
			surveyQualification = "'1'=\"" + this.escapeQualificationValue(surveyRequestID) + "\"";
		} else {
			throw new Exception(RemedyHandler.SURVEY_NOT_FOUND_MESSAGE);
		}

		return surveyQualification;
	}

	// Doubles embedded quotes so a parameter value cannot break out of the qualification string
	private String escapeQualificationValue(String value) {
		return value == null ? null : value.replace("\"", "\"\"");
	}

	/**
	 * Generates a valid qualification to be submitted using the survey template instance id parameter.
	 */

	private String generateSurveyTemplateQualification(String surveyTemplateInstanceID) {
		// This will generate the returned qualification
		return "'179'=\"" + this.escapeQualificationValue(surveyTemplateInstanceID) + "\"";

	}

	/**
	 * Pad an item.
	 * 
	 * @param item
	 *            - Item to pad
	 * @param padCharacter
	 *            - Character to pad with
	 * @param finalWidth
	 *            - Final width required
	 * @return String padded item
	 */
	private String padItem(String item, String padCharacter, int finalWidth) {
		// Left-pads item to finalWidth. For example, padItem("123", "0", 15) gives
		// "000000000000123". An item already at or past finalWidth is returned unchanged. A
		// multi-character pad string would overshoot the width.
		StringBuffer padBuffer = new StringBuffer(item);
		if (padBuffer.length() < finalWidth) {
			for (int i = finalWidth - padBuffer.length(); i > 0; i--) {
				padBuffer.insert(0, padCharacter);
			}
		}

		return padBuffer.toString();
	}

	/**
	 * Generates a valid qualification to be submitted using the passed in parameters.
	 * 
	 * The parameters are checked in this order: SURVEYINSTANCEID_PARAM, SURVEYREQUESTID_PARAM, templateID, surveyRequestID, SURVEYNAME_PARAM.
	 */
	private String generateSurveyTemplateQualification(Map parameterMap) throws Exception {

		// This will generate the returned qualification
		String templateQualification = null;

		// check first if one of the ID parameters exists
		if (parameterMap.containsKey(ParameterHandler.SURVEYINSTANCEID_PARAM)) {
			String[] id = new String[1];
			id = (String[]) parameterMap.get(ParameterHandler.SURVEYINSTANCEID_PARAM);

			if (id != null) {
				templateQualification = generateSurveyTemplateQualification(id[0]);
				if (logger.isDebugEnabled())
					logger.debug("Retrieving survey using " + ParameterHandler.SURVEYINSTANCEID_PARAM + " = " + id[0]);
			}
		} else if (parameterMap.containsKey(ParameterHandler.SURVEYREQUESTID_PARAM)) {
			String[] id = new String[1];
			id = (String[]) parameterMap.get(ParameterHandler.SURVEYREQUESTID_PARAM);

			if (id != null) {
				templateQualification = "'1'=\"" + this.padItem(this.escapeQualificationValue(id[0]), "0", 15) + "\"";
				if (logger.isDebugEnabled())
					logger.debug("Retrieving survey using " + ParameterHandler.SURVEYREQUESTID_PARAM + " = " + id[0]);
			}
		} else if (parameterMap.containsKey("templateID")) {
			String[] id = new String[1];
			id = (String[]) parameterMap.get("templateID");

			if (id != null) {
				templateQualification = generateSurveyTemplateQualification(id[0]);
				if (logger.isDebugEnabled())
					logger.debug("Retrieving survey using templateID = " + id[0]);
			}
		} else if (parameterMap.containsKey("surveyRequestID")) {
			String[] id = new String[1];
			id = (String[]) parameterMap.get("surveyRequestID");

			if (id != null) {
				templateQualification = "'1'=\"" + this.padItem(this.escapeQualificationValue(id[0]), "0", 15) + "\"";
				if (logger.isDebugEnabled())
					logger.debug("Retrieving survey using surveyRequestID = " + id[0]);
			}
		} else if (parameterMap.containsKey(ParameterHandler.SURVEYNAME_PARAM)) {
			String[] id = new String[1];
			id = (String[]) parameterMap.get(ParameterHandler.SURVEYNAME_PARAM);

			if (id != null) {
				templateQualification = "'" + RemedyHandler.DISPLAY_NAME_FIELDID + "'=\"" + this.escapeQualificationValue(id[0]) + "\"";
				if (logger.isDebugEnabled())
					logger.debug("Retrieving survey using " + ParameterHandler.SURVEYNAME_PARAM + " = " + id[0]);
			}
		} else {
			if (logger.isDebugEnabled())
				logger.debug("No suitable parameter found to retrieve survey.");
			// No suitable parameter found to retrieve survey.
			throw new Exception(RemedyHandler.SURVEY_NOT_FOUND_MESSAGE);
		}

		return templateQualification;
	}

	/**
	 * This method checks the current survey for validity and throws an exception if the survey is not valid.
	 */
	public boolean validateCurrentSurvey(boolean checkForClosed) throws Exception {
		boolean isValid = true;

		// Get current survey from customer session
		CustomerSurvey checkSurvey = this.getCurrentSurvey();

		// Check if survey is closed
		if (checkForClosed && !RemedyHandler.isOpenTemplate(checkSurvey.getSurveyTemplateStatus())) {

			if (checkSurvey.getCustomerSurveyInstanceID() != null || checkSurvey.getCustomerSurveyRequestID() != null) {

				if (!RemedyHandler.isInactiveTemplate(checkSurvey.getSurveyTemplateStatus())) {
					if (logger.isDebugEnabled())
						logger.debug("{" + checkSurvey.getSurveyTemplateName() + "}: is inactive.");

					throw new Exception(RemedyHandler.SURVEY_CLOSED_MESSAGE);
				}
			} else {
				if (logger.isDebugEnabled())
					logger.debug("{" + checkSurvey.getSurveyTemplateName() + "}: is closed.");

				throw new Exception(RemedyHandler.SURVEY_CLOSED_MESSAGE);
			}
		}

		// Expiry is checked even when checkForClosed is false.
		if (!checkSurvey.isAnonymous()) {
			// Check if the current survey is expired before performing submission
			if (checkSurvey.isExpired()) {
				if (logger.isDebugEnabled())
					logger.debug("{" + checkSurvey.getSurveyTemplateName() + "}: is expired.");

				throw new Exception(RemedyHandler.SURVEY_EXPIRED_MESSAGE);
			}

			if (checkForClosed && !RemedyHandler.isOpenSurveyInstance(checkSurvey.getSurveyInstanceStatus())) {
				if (logger.isDebugEnabled())
					logger.debug("{" + checkSurvey.getSurveyTemplateName() + "}: instance is closed.");

				throw new Exception(RemedyHandler.SURVEY_INSTANCE_CLOSED_MESSAGE);

			}
		} else {
			// If logging anonymously and system does not allow anonymous
			// surveys...
			if (!checkSurvey.isAllowAnonymous()) {
				if (logger.isDebugEnabled())
					logger.debug("{" + checkSurvey.getSurveyTemplateName() + "}: anonymous surveys are not allowed.");

				throw new Exception(RemedyHandler.ANONYMOUS_SURVEYS_NOT_ALLOWED_MESSAGE);
			}
		}

		return isValid;

	}

	public void submitAnswers(CustomerSurvey customerSurvey, Map answersList, String sessionID, String recordingId) throws Exception {
		this.submitAnswers(customerSurvey, answersList, sessionID, recordingId, false);
	}

	/**
	 * The CustomerSurvey itself does the work, so the customerSurvey argument, not currentSurvey,
	 * decides where the answers go.
	 */
	public Page submitAnswers(CustomerSurvey customerSurvey, Map answersList, String sessionID, String recordingId, boolean returnNextPage) throws Exception {
		return customerSurvey.submitAnswers(answersList, sessionID, recordingId, returnNextPage);
	}

	/**
	 * Creates or updates the user context with the authentication and redirect information of the survey template.
	 */
	private void buildUserContext(SimpleEntry templateEntry, RemedyHandler remedyHandler) throws Exception {
		Profiler.start("CustomerSession#buildUserContext");

		// create it if it does not exist
		if (this.userContext == null) {
			this.userContext = new UserContext();
		} else {
			// just need set up some references to remedy handler context
			if (userContext.getArContext() != null) {
				userContext.getArContext().setTimezoneOffset(remedyHandler.getTimezoneOffset());
				remedyHandler.setHelperContext(userContext.getArContext());
			}
		}

		// only need to set some values if we're not in a redirect
		if (!userContext.isInRedirect()) {
			userContext.setAuthenticationType(templateEntry.getEntryFieldValue(RemedyHandler.AUTHENTICATION_TYPE));
			userContext.setAuthenticationURL(templateEntry.getEntryFieldValue(RemedyHandler.AUTHENTICATION_URL));
			userContext.setOriginatingPage(SurveyUtilities.buildOriginalURL(this.request));
			userContext.setOriginatingPageShort(SurveyUtilities.buildOriginalURL(this.request, false));

			String templateInstanceId = this.currentSurvey.getSurveyTemplateInstanceID();
			String contextPath = this.request.getContextPath();

			String redirectDestination = this.remedyHandler.getRedirectDestination(templateInstanceId, contextPath);
			userContext.setLogoutPage(redirectDestination);
		}

		// set this in case something changes
		userContext.setCustomerSessionInstanceID(this.customerSessionInstanceID);
		Profiler.stop("CustomerSession#buildUserContext");
	}

	/**
	 * Method will replace dynamic text in the custom header content based on the fields.
	 * 
	 * @throws Exception
	 */
	private void replaceCustomHeaderDynamicText(CustomerSurvey customerSurvey) throws Exception {
		Profiler.start("CustomerSession#replaceCustomHeaderDynamicText");
		int currSpot = customerSurvey.getCustomHeaderContent().indexOf("<FLD>");
		// The base record is fetched at most once per call and reused for every BASE tag that
		// follows.
		SimpleEntry baseEntry = null;
		// Tags are replaced in place in the header content. The search position is re-read from
		// the updated content after every replacement.
		String value;
		SubmissionAnswers submissionAnswers = AnswerCache.getSubmissionAnswers(customerSurvey.getSurveyTemplateInstanceID(), customerSurvey.getCustomerSurveyInstanceID());
		Answer answer;
		String fieldName, fieldId, form = null;
		StringBuffer qual;
		List allTemplates, allCusts;
		while (currSpot > -1) {
			boolean formIsBase = true;
			// A tag without an end tag is logged and left, with the rest of the content, as it is.
			if (customerSurvey.getCustomHeaderContent().indexOf("</FLD>", currSpot) == -1) {
				logger.error("{" + customerSurvey.getSurveyTemplateName() + "}: Dynamic text " + customerSurvey.getCustomHeaderContent().substring(currSpot) + " did not have an end tag.");
				break;
			}
			// Each pass reads one "<FLD>name;fieldId;form</FLD>" tag. The +5 skips the opening
			// tag, so for "<FLD>Title;123;BASE</FLD>" the chunk is "Title;123;BASE". Tokens past
			// the third are ignored.
			String textChunk = customerSurvey.getCustomHeaderContent().substring(customerSurvey.getCustomHeaderContent().indexOf("<FLD>", currSpot) + 5, customerSurvey.getCustomHeaderContent().indexOf("</FLD>", currSpot));
			StringTokenizer st = new StringTokenizer(textChunk, ";");

			// if there aren't the three chunks that are read below
			if (st.countTokens() < 3)
				throw new Exception("Malformed dynamic text format");

			fieldName = st.nextToken();
			fieldId = st.nextToken();
			form = st.nextToken();

			HelperContext helper = remedyHandler.getHelperContext();
			ArsHelper ars = null;
			SimpleEntry textStuff = null;
			qual = null;

			if (form.equalsIgnoreCase("BASE")) {
				// Which form supplies BASE values depends on whether a customer survey instance
				// exists. Without one it is the template record, looked up by template instance
				// id; with one it is the customer survey record.
				if (baseEntry == null && customerSurvey.getCustomerSurveyInstanceID() == null) {
					form = "KS_SRV_SurveyTemplate";
					qual = new StringBuffer();
					qual.append("'instanceId'=\"");
					qual.append(customerSurvey.getSurveyTemplateInstanceID());
					qual.append("\"");
					ars = new ArsHelper(helper, form);
					allTemplates = ars.doGetSimpleEntryList(qual.toString());
					if (allTemplates == null || allTemplates.size() == 0) {
						logger.error("{" + customerSurvey.getSurveyTemplateName() + "}: During Dynamic Text replacement, BASE requested but no base record found.");
						throw new Exception("During Dynamic Text replacement, BASE requested but no base record found");
					} else {
						if (logger.isDebugEnabled())
							logger.debug("{" + customerSurvey.getSurveyTemplateName() + "}: qual [" + qual + "] on form [" + form + "] resulted in [" + allTemplates.size() + "] entries.");
					}
					// Only the first match is used when the qualification returns several entries.
					baseEntry = (SimpleEntry) allTemplates.get(0);
				} else if (baseEntry == null && customerSurvey.getCustomerSurveyInstanceID() != null) {
					form = "KS_SRV_CustomerSurvey";
					qual = new StringBuffer();
					qual.append("'CustomerSurveyInstanceId'=\"");
					qual.append(customerSurvey.getCustomerSurveyInstanceID());
					qual.append("\"");
					ars = new ArsHelper(helper, form);
					allCusts = ars.doGetSimpleEntryList(qual.toString());
					if (allCusts == null || allCusts.size() == 0) {
						logger.error("{" + customerSurvey.getSurveyTemplateName() + "}: During Dynamic Text replacement, BASE requested but no base record found.");
						throw new Exception("During Dynamic Text replacement, BASE requested but no base record found");
					} else {
						if (logger.isDebugEnabled())
							logger.debug("{" + customerSurvey.getSurveyTemplateName() + "}: qual [" + qual + "] on form [" + form + "] resulted in [" + allCusts.size() + "] entries.");
					}
					baseEntry = (SimpleEntry) allCusts.get(0);
				}
				// baseEntry retrieved from a different form depending on whether a customer survey exists
				textStuff = baseEntry;
			} else if (form.equalsIgnoreCase("ANSWER")) {
				formIsBase = false;
				// ANSWER values exist only for a customer survey instance with a non-blank id.
				// Otherwise textStuff stays null, and the catch below turns the tag into empty
				// text.
				if (customerSurvey.getCustomerSurveyInstanceID() != null && customerSurvey.getCustomerSurveyInstanceID().trim().length() > 0) {
					answer = submissionAnswers.getAnswer(fieldId);
					if (answer != null) {
						textStuff = answer.toSimpleEntry();
						// Once an answer is found, the value is read from this fixed field of the
						// answer entry, not from the field id given in the tag.
						fieldId = "700002832";
					}
				}
			} else {
				logger.error("{" + customerSurvey.getSurveyTemplateName() + "}: Formatted dynamic text had neither 'BASE' nor 'ANSWER' specified.");
				throw new Exception("Formatted dynamic text had neither 'BASE' nor 'ANSWER' specified");
			}

			// A NullPointerException from a missing entry, field or field type yields an empty
			// value instead of failing the whole header.
			try {
				value = textStuff.getEntryFieldValue(fieldId);
				// check to see if we need to switch time zone
				if (textStuff.getEntryFieldType(fieldId).equals("TIME")) {
					// Server time values are parsed as "MM/dd/yyyy HH:mm:ss" and re-rendered as a
					// SHORT date in the JVM default locale, so the time of day is dropped. A value
					// in any other shape makes parse throw a ParseException, which is not caught
					// here.
					DateFormat serverDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
					DateFormat usersDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
					Date dt = serverDateFormat.parse(value);
					value = usersDateFormat.format(dt);
				}
			} catch (NullPointerException ne) {
				value = "";
			}

			if (value == null)
				value = "";

			// is there a value to put in?
			value = (value == null ? "" : value);

			// make the value safe for HTML
			value = SurveyUtilities.fixForHTML(value);

			// and make the tag the value
			int endSpot = customerSurvey.getCustomHeaderContent().indexOf("</FLD>", currSpot);

			if (endSpot == -1)
				logger.error("{" + customerSurvey.getSurveyTemplateName() + "}: Field ID " + fieldName + " did not have an end tag.");
			else {
				String workingText = customerSurvey.getCustomHeaderContent();
				StringBuffer sb = new StringBuffer(workingText.substring(0, currSpot));
				sb.append(value);
				// The +6 skips the closing "</FLD>" tag, so the whole tag, including its markers,
				// is replaced by the value.
				sb.append(workingText.substring(endSpot + 6));
				customerSurvey.setCustomHeaderContent(sb.toString());
			}

			// The next search starts just past the value that was inserted.
			currSpot = customerSurvey.getCustomHeaderContent().indexOf("<FLD>", currSpot + value.length());

		}
		Profiler.stop("CustomerSession#replaceCustomHeaderDynamicText");
	}

	/*
	 * ----------- All getters and setters ---------------
	 */

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getSurveyMethod() {
		return surveyMethod;
	}

	public void setSurveyMethod(String surveyMethod) {
		this.surveyMethod = surveyMethod;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getCustomerSessionInstanceID() {
		return customerSessionInstanceID;
	}

	public void setCustomerSessionInstanceID(String customerSessionInstanceID) {
		this.customerSessionInstanceID = customerSessionInstanceID;
	}

	public boolean isAnonymous() {
		return anonymous;
	}

	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}

	public String getIpCallerId() {
		return ipCallerId;
	}

	public Hashtable getCustomerSurveys() {
		return customerSurveys;
	}

	public CustomerSurvey getCurrentSurvey() {
		return currentSurvey;
	}

	public RemedyHandler getRemedyHandler() {
		return remedyHandler;
	}

	public void setIpCallerId(String ipCallerId) {
		this.ipCallerId = ipCallerId;
	}

	public void setCustomerSurveys(Hashtable customerSurveys) {
		this.customerSurveys = customerSurveys;
	}

	public void setCurrentSurvey(CustomerSurvey currentSurvey) {
		this.currentSurvey = currentSurvey;
	}

	public void setRemedyHandler(RemedyHandler remedyHandler) {
		this.remedyHandler = remedyHandler;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public void setUserContext(UserContext userContext) {
		// A null argument is ignored, so an existing context cannot be cleared this way.
		if (userContext != null)
			this.userContext = userContext;
	}

	public UserContext getUserContext() {
		return this.userContext;
	}
}
