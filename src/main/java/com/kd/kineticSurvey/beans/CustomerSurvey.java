/*
 * Holds one respondent's state while they work through a survey, and drives the survey page by
 * page through RemedyHandler. The constructor binds a template entry, a handler and an optional
 * customer survey record, and copies ids, attributes and dates out of that record. loadSurveyInfo
 * then reads the template settings and resource file paths, and loadPageInfo picks the page to
 * show and fills in prior answers or defaults. submitAnswers writes the posted answers and the
 * field and dataset mappings, records the next page and branch, and hands changed answer records
 * to a background thread. validateAnswers checks required and pattern rules against a delimited
 * answer string, and the lock methods wrap SubmissionLock using the bound CustomerSession.
 */
package com.kd.kineticSurvey.beans;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.AnswerCreator;
import com.kd.kineticSurvey.impl.PostSubmitProcessor;
import com.kd.kineticSurvey.impl.QuestionDefaultHandler;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.ksr.beans.Answer;
import com.kd.ksr.beans.DatasetItem;
import com.kd.ksr.beans.Page;
import com.kd.ksr.beans.Template;
import com.kd.ksr.cache.AnswerCache;
import com.kd.ksr.cache.DatasetCache;
import com.kd.ksr.cache.PageCache;
import com.kd.ksr.locking.LockException;
import com.kd.ksr.locking.SubmissionLock;
import com.kd.ksr.profiling.Profiler;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class CustomerSurvey {
	private String applicationName;
	private String customerSurveyStatus;
	private String category;
	private String categoryId;
	private String surveyHeaderText;
	private String questionsFileName;
	private String confirmationFileName;
	private String errorFileName;
	private String headerFileName;
	private String stylesheetFileName;
	private String javascriptFileName;
	private String questionsHtmlText;
	
	private String surveyDirectory;
	private String submitButtonText;
	private String headerTextStyle;
	
	private String displayRedirectPage;
	private boolean inlineHTML;
	private String submitConfirmationText;
	private boolean deployNow;
	
	/**
	 * Holds the resource entries from RemedyHandler.loadResources so that checkFileDeployment can
	 * hand them to deploySurvey; null until loadSurveyInfo finds resources.
	 */
	private List resourcesEntries;

	
	private String firstName;
	private String lastName;
	private String companyName;
	private String companyID;
	private String contactInfoValue;
	private String surveyTemplateName;
	private String locale;
	private String attribute1;
	private String attribute2;
	private String attribute3;
	private String attribute4;
	private String attribute5;
	private String customerSurveyRequestID;
	private String surveyTemplateInstanceID;
	private String originatingForm;
	private String originatingID;
	/**
	 * Starts true. The four-argument constructor overwrites it, leaving it true only when no
	 * customer survey record is given, and submitAnswers writes the anonymous flag field only
	 * while it is true.
	 */
	private boolean anonymous = true;

	private String surveyTemplateRequestID;
	private String customerSurveyInstanceID;	
	private String surveyMethod;
	private boolean allowAnonymous;
	private String ipCallerId;
	private String customerSessionInstanceID;
	private String nextSurveyInstanceID;
	
	private boolean chainedSurvey=false;
	private String surveyTemplateStatus;
	private String surveyInstanceStatus;
	private Locale clientLocale;
	private String questions;
	private QuestionDefaultHandler questionDefaultHandler;
	private RemedyHandler remedyHandler;
	/**
	 * Customer survey record this bean was built from, or null for a fresh respondent;
	 * loadPageInfo dereferences it whenever a page instance id is already set.
	 */
	private SimpleEntry customerSurveyBase = null;
	
	private String instanceID;
	private String advanceQuestionsHTML;
	private String headerImgTag;
	
	private String pageInstanceID;
	private SimpleEntry surveyTemplate;
	/**
	 * Sixty-four attribute slots: indexes 0 to 4 mirror attribute1 to attribute5 through their
	 * setters, and indexes 5 to 63 are filled by setCustomerSurveyBase.
	 */
	private String[] attributes = new String[64];
	private SimpleEntry[] attributeInstanceEntries = null;
	/**
	 * Attribute beans built by the handler from the attribute instance entries during
	 * construction.
	 */
	private List<AttributeInstance> attributeInstances = null;
	private java.util.Date createDate;
	private java.util.Date lastModifiedDate;
	private String submitter;
	private String lastModifiedBy;
	private String maxCharsOnSubmit;
	private String successMessage = "";
	/**
	 * validateAnswers appends to this value, so it starts empty rather than null.
	 */
	private String errorMessage = "";		
	private String customHeaderContent = "";
	private boolean  isExpired = false;
	private String styleInfo = "";
	private String submitType = "";
	/**
	 * Posted answers keyed by their full SRVQSTN_ parameter name, filled by saveAnswers and
	 * emptied at the start of validateAnswers.
	 */
	private Hashtable answers = new Hashtable();
	private Logger logger;
	
	/**
	 * Stays true until setIsNewPage replaces it; loadPageInfo inserts default values only while it
	 * is true.
	 */
	private boolean isNewPage = true;
	private String pageName;
	private String answersString;

	/**
	 * Built from the template entry in the constructor; submitAnswers reads its dataset and the
	 * lock methods pass it to SubmissionLock.
	 */
	private Template template;
	
	/**
	 * Empty hook called by the no-argument constructor; any exception it threw would only be
	 * printed.
	 */
	private void jbInit() throws Exception {
	}

	/**
	 * Leaves the template, handler, record and Template bean unset, so the loading, submit and
	 * lock methods need them supplied first.
	 */
	public CustomerSurvey() {
		logger = SurveyLogger.getLogger();
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds an anonymous survey by delegating with a null customer record.
	 */
	public CustomerSurvey(Locale clientLocale,SimpleEntry surveyTemplate,RemedyHandler remedyHandler) throws Exception {
		this(clientLocale,surveyTemplate,remedyHandler,null);
	}
	
	public CustomerSurvey(Locale clientLocale,SimpleEntry surveyTemplate,
			RemedyHandler remedyHandler, SimpleEntry customerSurveyBase)
			throws Exception {

		logger=SurveyLogger.getLogger();
		
		// With no customer record the survey is marked anonymous.
		setAnonymous(customerSurveyBase == null);
		// The template is stored before setCustomerSurveyBase runs, because that setter reads
		// surveyTemplate for the redirect page; the handler is stored before it is used just below
		// to fetch the template's attribute definitions.
		setSurveyTemplate(surveyTemplate);
		setClientLocale(clientLocale);
		setRemedyHandler(remedyHandler);
		setCustomerSurveyBase(customerSurveyBase);
		
		// get attribute definitions
		SimpleEntry[] atts = remedyHandler
				.getSurveyTemplateAttributeInstances(surveyTemplate
						.getEntryFieldValue(RemedyHandler.INSTANCEID_FIELDID));
		setAttributeInstanceEntries(atts);
		// convert instance entries to bean objects
		List<AttributeInstance> attInstanceBeans = remedyHandler
				.getSurveyTemplateAttInstanceBeans(atts);
		setAttributeInstances(attInstanceBeans);
		
		// ensure pageName is initialized to something.
		pageName = "";
		// Wraps the same template entry in a Template bean, which submitAnswers uses for its
		// dataset and the lock methods pass to SubmissionLock.
		template = new Template(surveyTemplate);
	}
	
	/**
	 * Copies template settings into fields and resolves resource file paths. It expects the
	 * template and handler from the constructor, and it reads page, session and status from the
	 * customer record only when one exists.
	 */
	public void loadSurveyInfo() throws Exception {
		SimpleEntry surveyTemplate = getSurveyTemplate();
		RemedyHandler remedyHandler = getRemedyHandler();
		getClientLocale();
		// The record may be null for an anonymous survey, which the record-only block below checks
		// for.
		SimpleEntry customerSurveyBase = getCustomerSurveyBase(); // may return null
		// read basic data from template
		setCategory(surveyTemplate.getEntryFieldValue(RemedyHandler.CATEGORY_FIELDID));
		setCategoryId(surveyTemplate.getEntryFieldValue(RemedyHandler.CATEGORY_INSTANCE_ID));
		setLocale(surveyTemplate.getEntryFieldValue(RemedyHandler.LOCALE_FIELDID));
		setSurveyTemplateName(surveyTemplate.getEntryFieldValue(RemedyHandler.SURVEYTEMPLATE_NAME_FIELDID));
		setApplicationName(surveyTemplate.getEntryFieldValue(RemedyHandler.APPLICATION_NAME_FIELDID));
		setNextSurveyInstanceID(surveyTemplate.getEntryFieldValue(RemedyHandler.NEXTSURVEY_INSTANCEID_FIELDID));
		setSurveyTemplateInstanceID(surveyTemplate.getEntryFieldValue(RemedyHandler.INSTANCEID_FIELDID));
		// determine if authentication is required.
		String remedyVal = "";		
		remedyVal = surveyTemplate.getEntryFieldValue(RemedyHandler.AUTHENTICATION_REQUIRED);		
		// Only the text "Require Authentication", ignoring case, turns authentication on; null or
		// any other value turns it off.
		if ((remedyVal != null) && remedyVal.equalsIgnoreCase("Require Authentication"))
	    {
			setAuthenticationRequired(true);
	    }
		else
		{
			setAuthenticationRequired(false);
		}

		// get runtime ids/status from this particular customer survey (if any)
		if (customerSurveyBase != null) {
			setPageInstanceID(customerSurveyBase.getEntryFieldValue(RemedyHandler.PAGEINSTANCEID_FIELDID));
			setCustomerSessionInstanceID(customerSurveyBase.getEntryFieldValue(RemedyHandler.CUSTOMERSESSION_FIELDID));
			// setStatus flags the survey expired only when this status equals "expired" ignoring
			// case, and it needs a non-null value.
			setStatus(customerSurveyBase.getEntryFieldValue(RemedyHandler.CUSTOMER_SURVEY_STATUS_FIELDID));
		}

		setSurveyTemplateRequestID(surveyTemplate.getEntryFieldValue(RemedyHandler.REQUESTID_FIELDID));
		setDisplayRedirectPage(surveyTemplate.getEntryFieldValue(RemedyHandler.DISPLAY_REDIRECTPAGE_FIELDID));
		// SURVEY_DIRECTORY is the prefix for every resource path built in the loop below.
		setSurveyDirectory(RemedyHandler.SURVEY_DIRECTORY);
		setSurveyTemplateStatus(surveyTemplate.getEntryFieldValue(RemedyHandler.STATUS_FIELDID));		
		setMaxCharsOnSubmit(RemedyHandler.MAX_CHARS_ON_SUBMIT);
		setCustomHeaderContent(surveyTemplate.getEntryFieldValue(RemedyHandler.CUSTOM_HEADER_CONTENT_FIELDID));

		// Any non-null next survey id, even an empty one, marks the survey chained; the flag is
		// never reset to false here.
		if (getNextSurveyInstanceID() != null)
			setChainedSurvey(true);

		// Pages count as inline HTML unless a questions-file resource in the loop below switches
		// this off.
		setInlineHTML(true);
		// Anonymous access is allowed when this field holds any non-blank text; what the text says
		// is not inspected.
		if ((surveyTemplate
				.getEntryFieldValue(RemedyHandler.ALLOWANONYMOUS_FIELDID) != null)
				&& (surveyTemplate.getEntryFieldValue(
						RemedyHandler.ALLOWANONYMOUS_FIELDID).trim().length() > 0))
			setAllowAnonymous(true);
		else
			setAllowAnonymous(false);

		// get resource list
		if (logger.isDebugEnabled()){
			logger.debug("{" + getSurveyTemplateName() + "}: loading resources for survey template: " + getSurveyTemplateInstanceID());
		}
		// A null list leaves the resource entries and all file names untouched.
		List resourceList = remedyHandler.loadResources(getSurveyTemplateInstanceID());
		if (resourceList != null) {
			setResourcesEntries(resourceList);
			Iterator iterator = resourceList.iterator();
			
			// Resource paths take the form directory plus URL-encoded template instance id plus
			// "/" plus file name; directory "surveys/", id "A B" and file "top.gif" give
			// "surveys/A+B/top.gif".
			String surveyDirectory = getSurveyDirectory()
			+ URLEncoder.encode(getSurveyTemplateInstanceID(), "UTF-8") + "/";
		
			while (iterator.hasNext()) {
				SimpleEntry attachmentEntry = (SimpleEntry) iterator.next();
				String attachmentType = attachmentEntry.getEntryFieldValue(RemedyHandler.ATTACHMENTTYPE_FIELDID);
				String attachmentFileName = attachmentEntry.getEntryFieldValue(RemedyHandler.ATTACHMENT_FILENAME_FIELDID);
			
				// Each resource is matched on its type against the descriptors. Unmatched types
				// are ignored, and a later resource of the same type overwrites the earlier path.
				if (attachmentType.equals(RemedyHandler.HEADER_IMAGE_DESCRIPTOR))										
					setHeaderFileName(surveyDirectory + attachmentFileName);
				else if (attachmentType.equals(RemedyHandler.ERROR_PAGE_DESCRIPTOR))
					setErrorFileName(surveyDirectory + attachmentFileName);
				else if (attachmentType.equals(RemedyHandler.STYLESHEET_DESCRIPTOR))
					setStylesheetFileName(surveyDirectory + attachmentFileName);				
				else if (attachmentType.equals(RemedyHandler.JAVASCRIPT_DESCRIPTOR))
					setJavascriptFileName(surveyDirectory + attachmentFileName);
				else if (attachmentType.equals(RemedyHandler.QUESTIONSFILE_DESCRIPTOR))
					{
						setQuestionsFileName(surveyDirectory + attachmentFileName);
						// A separate questions file means the page HTML is not inline.
						setInlineHTML(false);
					}
				else if (attachmentType.equals(RemedyHandler.CONFIRMATION_PAGE_DESCRIPTOR))
					setConfirmationFileName(surveyDirectory + attachmentFileName);
			}
		}
	}
	
	
	/**
	 * Chooses the page to show. With a stored page instance id it moves on to the branched or next
	 * page; otherwise it loads the template's initial page. In both cases it fills in dynamic text
	 * and the redirect page, prefers answers from a looked-up result record, and finally inserts
	 * defaults into new pages.
	 */
	public void loadPageInfo() throws Exception {
		Profiler.start("CustomerSurvey#loadPageInfo");
		boolean answersFilledIn = false;
		
		// Saves the current instance id, because the prior-answer step swaps it temporarily.
		String saveCustomerSurveyInstanceID = getCustomerSurveyInstanceID();
		String displayPage = "";
		String lookupId = "";
		// an existing page instance means the survey is already in progress
		if ((getPageInstanceID() != null) && (getPageInstanceID().trim().length() != 0)) 
		{
			SurveyPage page = null; 
			// Reads the next page id that submitAnswers stored on the customer record. This needs
			// customerSurveyBase to be non-null whenever a page instance id is set.
			String nextPageId = customerSurveyBase.getEntryFieldValue(RemedyHandler.NEXTPAGEINSTANCEID_FIELDID);
			// If there is a branch, then use it
			if ( nextPageId != null && !nextPageId.equals("") ) {
				// A stored branch target is built straight from the cached page bean rather than
				// being computed again.
				Page nextPageBean = PageCache.getPageByInstanceId(getSurveyTemplateInstanceID(), nextPageId);
				page = getRemedyHandler().buildSurveyPage( nextPageBean );
			} else {
				// Without a stored branch, the handler works out the next page from the current
				// one, with branch creation switched on.
				page = getRemedyHandler().getNextPage(getSurveyTemplateInstanceID(),getPageInstanceID(),
					getCustomerSessionInstanceID(),getCustomerSurveyRequestID(), true);
			}
			
			if (page != null) {
				if (logger.isDebugEnabled()){
					logger.debug("{" + getSurveyTemplateName() + "}: loading next page of type [" + page.getPageType() + "].");
				}
				// Replaces the page instance id with that of the loaded page, so later submits and
				// lookups refer to the page now shown.
				setPageInstanceID(page.getPageInstanceID());
				page.populateDynamicText(getClientLocale(),getRemedyHandler(), getCustomerSurveyBase(), getCustomerSurveyInstanceID());
				setQuestions(page.getPageHTML());
				setSuccessMessage(page.getSuccessMessage());
				setErrorMessage(page.getErrorMessage());
				setStyleInfo(page.getStyleInfo());
				displayPage = page.getDisplayRedirectPage();
				// A page-level redirect page wins; an empty or null one falls back to the
				// template's value.
				if ((displayPage != null) && (displayPage.length() > 0))
					setDisplayRedirectPage(displayPage);
				else
					setDisplayRedirectPage(getSurveyTemplate().getEntryFieldValue(RemedyHandler.DISPLAY_REDIRECTPAGE_FIELDID));

				setIsNewPage(page);
				setPageName(page.getPageName());
				
				// retrieve and populate if prior answers exist	
				lookupId = page.retrieveLookupId(true,getRemedyHandler(), getCustomerSurveyRequestID(), getSurveyTemplateInstanceID());
				if (lookupId.trim().length() > 0) {
					if (logger.isDebugEnabled()){
						logger.debug("{" + getSurveyTemplateName() + "}: collecting prior answers.");
					}
					page.setLookupValueId(lookupId);					
					SimpleEntry originatingEntry = getRemedyHandler().getSurveyResultEntry(page.getLookupValueId());
					String originatingTemplateId = originatingEntry.getEntryFieldValue("700002203");
					String templateId = page.getSurveyInstanceID();				
					// Prior answers are used only when the result record's "700002203" value
					// equals the page's survey instance id. A record that does not match gets
					// default values instead.
					if (templateId.equals(originatingTemplateId) )
					{
						//put values into page html
						setCustomerSurveyInstanceID( page.getLookupValueId() );
						String pageContent = QuestionDefaultHandler.insertQuestionAnswerValues(this, page.getPageHTML(),false, originatingEntry) ;
						setQuestions(pageContent);
						setCustomerSurveyInstanceID( saveCustomerSurveyInstanceID );
					}
					else
					{
						// load in defaults
						String pageContent = QuestionDefaultHandler.insertQuestionDefaultValues(this, page.getPageHTML()) ;	
						setQuestions(pageContent);
					}
					answersFilledIn = true;					
				}
				
			}
		} else {
			// get the first page of the survey
			SimpleEntry pageEntry = remedyHandler.getInitalSurveyPageEntry(getSurveyTemplateInstanceID());
			if (pageEntry != null) {
				if (logger.isDebugEnabled()){
					logger.debug("{" + getSurveyTemplateName() + "}: loading initial page.");
				}
				setQuestions(pageEntry.getEntryFieldValue(RemedyHandler.CONTENTS_HTML_ELEMENT_HTML));
				setPageInstanceID( pageEntry.getEntryFieldValue(RemedyHandler.CONTENTS_HTML_INSTANCE_ID));
				setStyleInfo( pageEntry.getEntryFieldValue(RemedyHandler.PAGE_STYLE_FIELD_ID));

				displayPage = pageEntry.getEntryFieldValue(RemedyHandler.DISPLAY_REDIRECTPAGE_FIELDID);
				if ((displayPage != null) && (displayPage.length() > 0))
					setDisplayRedirectPage(displayPage);
				else
					setDisplayRedirectPage(getSurveyTemplate().getEntryFieldValue(RemedyHandler.DISPLAY_REDIRECTPAGE_FIELDID));

				// The page name comes from the entry's "700001203" field.
				setPageName(pageEntry.getEntryFieldValue("700001203"));

				Profiler.start("CustomerSurvey#loadPageInfo - Build Survey Page");
				// make a SurveyPage object and populate it the same way
				// we do subsequent pages
				SurveyPage page = new SurveyPage(getRemedyHandler());
				page.setPageName(getPageName());
				page.setTemplateName(getSurveyTemplateName());
				page.setSurveyInstanceID(getSurveyTemplateInstanceID());
				page.setPageInstanceID(getPageInstanceID());
				page.setPageHTML(getQuestions());
				page.setDisplayRedirectPage(getDisplayRedirectPage());
				if (logger.isDebugEnabled()){
					logger.debug("{" + getSurveyTemplateName() + "}: populating dynamic texts");
				}
				Profiler.stop("CustomerSurvey#loadPageInfo - Build Survey Page");
				
				page.populateDynamicText(getClientLocale(),getRemedyHandler(), getCustomerSurveyBase(), getCustomerSurveyInstanceID());
				setQuestions(page.getPageHTML());
				// retrieve and populate if prior answers exist	
				lookupId = page.retrieveLookupId(true,getRemedyHandler(), getCustomerSurveyRequestID(), getSurveyTemplateInstanceID());
				if (lookupId.trim().length() > 0) {
					// get the answers and insert them in the HTML
					page.setLookupValueId(lookupId);
					SimpleEntry originatingEntry = getRemedyHandler().getSurveyResultEntry(page.getLookupValueId());
					String originatingTemplateId = originatingEntry.getEntryFieldValue("700002203");
					String templateId = page.getSurveyInstanceID();				
					if (templateId.equals(originatingTemplateId) )
					{
						//put values into page html
						setCustomerSurveyInstanceID( page.getLookupValueId() );
						String pageContent = QuestionDefaultHandler.insertQuestionAnswerValues(this, page.getPageHTML(),false, originatingEntry) ;
						setQuestions(pageContent);
						setCustomerSurveyInstanceID( saveCustomerSurveyInstanceID );
						
					}
					else
					{
						// load in defaults				
						String pageContent = QuestionDefaultHandler.insertQuestionDefaultValues(this, page.getPageHTML()) ;
						setQuestions(pageContent);
					}
					answersFilledIn = true;
				}
				
				// determine whether the page is new
				setIsNewPage(page);
			}
		}
	
		// put default values into new pages only, and only if there is no lookup to a prior page
		if (getIsNewPage() && (lookupId.trim().length()==0 || lookupId.trim().equals(getCustomerSurveyInstanceID()))) 			
        {
			// no prior answers... load defaults
			String pageContent = QuestionDefaultHandler.insertQuestionDefaultValues(this, getQuestions()) ;	
			// Reached for a new page when no lookup id was found, or when the lookup id is this
			// respondent's own instance id. In that second case the defaults are applied on top of
			// the answers already filled in; a lookup to any other record keeps its answers
			// without defaults.
			setQuestions(pageContent);
        }		
		Profiler.stop("CustomerSurvey#loadPageInfo");
	}
	
	/**
	 * Each lock method fetches the lock again through this call, keyed by the instance id the bean
	 * holds at that moment. setCustomerSession must have been called, because the user context
	 * comes from the session.
	 */
	public SubmissionLock getSubmissionLock() throws LockException {
		return SubmissionLock.getLock(getCustomerSurveyInstanceID(), template, getCustomerSession().getUserContext());
	}
	
	public boolean isSubmissionLocked() throws LockException {
		return SubmissionLock.isSubmissionLocked(getSubmissionLock());
	}
	
	/**
	 * Ownership is decided by SubmissionLock from the lock and the session's user context.
	 */
	public boolean isSubmissionLockedByCurrentUser() throws LockException {
		return SubmissionLock.userOwnsSubmissionLock(getSubmissionLock(), getCustomerSession().getUserContext());
	}
	
	/**
	 * Creates a lock for the current instance id and template on behalf of the session's user.
	 */
	public void lockSubmission() throws LockException {
		SubmissionLock.createLock(getCustomerSurveyInstanceID(), template, getCustomerSession().getUserContext());
	}
	
	public void unlockSubmission() throws LockException {
		SubmissionLock.unLock(getSubmissionLock());
	}
	
	public void updateSubmissionLock() throws LockException {
		SubmissionLock.updateLock(getSubmissionLock());
	}
	
	
	/**
	 * Writes a value into the result entry only when a field id is present; a null or empty field
	 * id is skipped.
	 */
	private void setFieldMapValue( SimpleEntry surveyBaseEntry, String mapFieldID, String answerValue )
	{
		if ( mapFieldID != null && mapFieldID.length() > 0 ) {
			if (customerSurveyBase != null) {
				surveyBaseEntry.setEntryFieldValue(mapFieldID, answerValue);
			} else {
				surveyBaseEntry.setEntryFieldValue(mapFieldID, answerValue);
			}
		}
	}
	
	
	/**
	 * Uses the same guard as setFieldMapValue, here for dataset fields on the customer survey base
	 * entry.
	 */
	private void setDatasetMapValue( SimpleEntry surveyBaseEntry, String mapFieldID, String answerValue )
	{
		if ( mapFieldID != null && mapFieldID.length() > 0 ) {
			surveyBaseEntry.setEntryFieldValue(mapFieldID, answerValue);
		}
	}
	
  /**
   * Submits the answers of the current page.
   * 
   * @param answerSubmissionMap
   * @param anonymousSessionID
   * @param anonymousRecordingId
   * @throws Exception
   */
  protected void submitAnswers( Map<String, String> answerSubmissionMap,
      String anonymousSessionID, String anonymousRecordingId) throws Exception {
    
    // Delegates to the four-argument form and discards the next page it returns.
    submitAnswers( answerSubmissionMap, anonymousSessionID, anonymousRecordingId, false);
  }
	
	/**
	 * Submits the answers of the current page and returns the next page.
	 * 
	 * @param answerSubmissionMap
	 * @param anonymousSessionID
	 * @param anonymousRecordingId
	 * @throws Exception
	 */
	protected Page submitAnswers(Map<String,String> answerSubmissionMap, 
	            String anonymousSessionID, String anonymousRecordingId, boolean returnNextPage) throws Exception {
	  // Overall order: build and submit the customer survey base entry, make sure an instance id
	  // exists, cache the answers, and write the field mappings to the result record. It then
	  // picks and records the next page and branch, and starts a thread that writes the changed
	  // answer records.
	  Page nextPageBean = null;
		Profiler.start("CustomerSurvey#submitAnswers");
		
		Profiler.start("CustomerSurvey#submitAnswers - Processing Data");
		// A fresh entry is built that carries only the fields set below, instead of reusing
		// customerSurveyBase.
		SimpleEntry surveyBaseEntry = new SimpleEntry();
		surveyBaseEntry.setSchemaName("KS_SRV_CustomerSurvey_base");
		surveyBaseEntry.setEntryItems(new Hashtable());	
		// The entry id is set only for a real request id; null and the literal string "null" both
		// count as absent.
		if (customerSurveyRequestID != null && !customerSurveyRequestID.equals("null")) {
			surveyBaseEntry.setEntryId(customerSurveyRequestID);
		}
		
		// A null or "New" status moves to "In Progress"; for any other status the field is left
		// out of the entry.
		if(customerSurveyStatus == null || "New".equalsIgnoreCase(customerSurveyStatus))
			surveyBaseEntry.setEntryFieldValue( RemedyHandler.CUSTOMER_SURVEY_STATUS_FIELDID, "In Progress" );
												
		//		 add ipCallerId
		surveyBaseEntry.setEntryFieldValue( RemedyHandler.IPCALLERID_FIELDID, getIpCallerId() );
		 // add pageInstanceId to customer survey record
		surveyBaseEntry.setEntryFieldValue( RemedyHandler.PAGEINSTANCEID_FIELDID, getPageInstanceID() );
		surveyBaseEntry.setEntryFieldValue( RemedyHandler.SURVEYTEMPLATE_INSTANCEID_FIELDID, getSurveyTemplateInstanceID() );
		// add the template name
		surveyBaseEntry.setEntryFieldValue( RemedyHandler.SURVEYTEMPLATE_NAME_FIELDID, getSurveyTemplateName() );
		
		 // add isAnonymous flag
		if ( isAnonymous() ) {
			surveyBaseEntry.setEntryFieldValue( RemedyHandler.ISANONYMOUS_FIELDID, "0" );
		}
		
		//For mapping. Will be added after survey result is created
		Map<String,Answer> answerMap = new HashMap<String,Answer>();
		Map<String,SimpleEntry> answerEntryMap = new HashMap<String,SimpleEntry>();
		Map<String,List<SimpleEntry>> checkboxQuestions = new HashMap<String,List<SimpleEntry>>();
		Map<String,SimpleEntry> checkboxParents = new HashMap<String,SimpleEntry>();
		Map<String,SimpleEntry> existingAnswersMap = new HashMap<String,SimpleEntry>();
		Map<String,String[]> datasetMappings = new HashMap<String,String[]>();
		Map<String,String[]> fieldMappings = new HashMap<String,String[]>();
		
		//Get existing answers
		List<SimpleEntry> pageAnswers = remedyHandler.getPageAnswers(getSurveyTemplateInstanceID(), getCustomerSurveyInstanceID(), getPageInstanceID());
		//Map is used to determine if there is an existing answer and the request id of the answer
		if ( pageAnswers != null ) {
			// Existing answers for this page are indexed by their "179" value, so each question
			// can find its prior record and value.
			Iterator<SimpleEntry> iter = pageAnswers.iterator();
			while (iter.hasNext()) {
				SimpleEntry answerEntry = iter.next();
				String questionId = answerEntry.getEntryFieldValue("179");
				existingAnswersMap.put(questionId, answerEntry);
			}
		}
		
		//data set
		Page page = PageCache.getPageByInstanceId(getSurveyTemplateInstanceID(), getPageInstanceID());
		// The page comes from PageCache and supplies the questions handled in the loop below.
		Map<String,DatasetItem> datasetItemMap = DatasetCache.getDatasetItemMap(template.getDataSet());
		Map<String,String> datasetFieldLabelMap = new HashMap<String,String>();
		for ( DatasetItem item : datasetItemMap.values()) {
			datasetFieldLabelMap.put(item.getFieldId(), item.getLabel());
		}
		
		// Add answers to survey result for mapping and dataset
		Iterator iter = page.getPageQuestionsList().iterator();
		while (iter.hasNext()) {
			SimpleEntry questionEntry = (SimpleEntry)iter.next();
			String questionInstanceID = questionEntry.getEntryFieldValue("179");
			// Each question's answer is read from the submission map under "SRVQSTN_" plus its
			// "179" value, capped at 4000 bytes, and a 255-byte short form is kept as well.
			String answerValue = getAnswerForField(answerSubmissionMap,questionInstanceID);
			String shortAnswer = getShortAnswer(answerValue);
			//fieldMappings have to be set here because the data is only updated with checkbox children
			String fieldMapNumber = questionEntry.getEntryFieldValue("700001123");
			if ( fieldMapNumber != null && fieldMapNumber.length() > 0 ) {
				// The mapping number is offset by 700004000 to give the result field, so "5"
				// becomes 700004005. A non-numeric value throws NumberFormatException and ends the
				// submit.
				Integer answerViewerNumber = Integer.valueOf(fieldMapNumber);
				answerViewerNumber += 700004000;
				fieldMappings.put(questionInstanceID, new String[]{answerViewerNumber.toString(),shortAnswer});
			}
			
			//dataset
			String datasetMappingFieldId = questionEntry.getEntryFieldValue("700060521");
			if ( datasetMappingFieldId != null && datasetMappingFieldId.length() > 0 ) {
				String datasetAnswer = answerValue;
				// The dataset value is cut to the base form's field limit when a positive limit is
				// known. If the limit cannot be read, the error is logged and the 4000-byte answer
				// is kept.
				try {
					// get the max length for this field and truncate the answer to it
	        int fieldLimit = getRemedyHandler().getFieldLimit("KS_SRV_CustomerSurvey_base", datasetMappingFieldId);
	        if (fieldLimit > 0) {
	          datasetAnswer = SurveyUtilities.truncateBytes(answerValue, fieldLimit);
	        } 
				} catch ( Exception e ) {
					//fail gracefully if we can't get the field info
				  logger.debug("CustomerSurvey#submitAnswers :: exception mapping data set answers", e);
				}
				datasetMappings.put(questionInstanceID, new String[]{datasetMappingFieldId, datasetAnswer});
			}
		
			// Every question gets a new answer record; the checks below decide whether it is
			// written.
			SimpleEntry answerEntry = new SimpleEntry();
			answerEntry.setSchemaName("KS_SRV_SurveyAnswer");
			answerEntry.setEntryFieldValue("700001890",questionInstanceID);
			answerEntry.setEntryFieldValue("700002832",answerValue);
			answerEntry.setEntryFieldValue("700001832",shortAnswer);
			answerEntry.setEntryFieldValue("700001398",getCustomerSessionInstanceID());
			
			//if existing answer replace it otherwise add new
			//value
			SimpleEntry existingAnswerEntry = existingAnswersMap.get(questionInstanceID);	
			String existingAnswerValue = null;
			//id
			if ( existingAnswerEntry != null ) {
				// An existing answer supplies its request id, read from field "70004108", as this
				// record's field "1", and its stored value for the change check.
				String FIELDID_ANSWER_REQUEST_ID = "70004108";
				answerEntry.setEntryFieldValue("1",existingAnswerEntry.getEntryFieldValue(FIELDID_ANSWER_REQUEST_ID));
				existingAnswerValue = existingAnswerEntry.getEntryFieldValue("700002832");
			}
			
			//only add if answer changed
			if ( answerValue.length() == 0 ) {
				// An empty answer is queued only when a stored record exists, with field "7" set
				// to "Delete"; an empty answer with no stored record produces no write.
				String answerEntryId = answerEntry.getEntryFieldValue("1");
				if ( answerEntryId != null && answerEntryId.length() > 0 ) {
					answerEntry.setEntryFieldValue("7","Delete");
					answerEntryMap.put(questionInstanceID,answerEntry);
				}
			} else if ( existingAnswerValue == null || !existingAnswerValue.equals(answerEntry.getEntryFieldValue("700002832")) ) {
					// A non-empty answer is queued when there was no prior value or the value
					// differs, so an unchanged answer produces no write.
					answerEntryMap.put(questionInstanceID,answerEntry);
			}
			String selectionDisplayOption = questionEntry.getEntryFieldValue("700005010");
			
			//For checkboxes mapping must be done later, the data is only updated with checkbox children
			if ( "Checkbox".equals(selectionDisplayOption) ) {
				// Checkbox questions that have a choice id are grouped as children under their
				// parent id; the one without a choice id is recorded as the parent.
				String questChoiceID = questionEntry.getEntryFieldValue("700000856");
				String parentQuestID = questionEntry.getEntryFieldValue("700000855");
				List<SimpleEntry> checkboxChildren = checkboxQuestions.get(parentQuestID);
				if ( checkboxChildren == null ) {
					checkboxChildren = new ArrayList<SimpleEntry>();
					checkboxQuestions.put(parentQuestID,checkboxChildren);
				}
				//parent does not have a choice
				if ( questChoiceID != null && questChoiceID.length() > 0 ) {
					checkboxChildren.add(answerEntry);
				} else {
					checkboxParents.put(parentQuestID,answerEntry);
				}
			}
			
			// Every question, changed or not, goes into answerMap for the cache.
			answerMap.put(questionInstanceID,new Answer(questionEntry,answerEntry));
		}
		
		// For each checkbox parent, the non-empty child values are joined with commas, so "Red",
		// "" and "Blue" give "Red,Blue". The joined value replaces the parent's full answer and
		// its field and dataset mapping values.
		iter = checkboxParents.keySet().iterator();
		while ( iter.hasNext() ) {
			String parentQuestionId = (String)iter.next();
			String parentValue = "";
			// The child list always exists here, because registering a parent also creates its
			// list.
			List<SimpleEntry> childAnswerEntryList = checkboxQuestions.get(parentQuestionId);
			Iterator rbIter = childAnswerEntryList.iterator();
			while ( rbIter.hasNext() ) {
				SimpleEntry childAnswerEntry = (SimpleEntry)rbIter.next();
				String childValue = childAnswerEntry.getEntryFieldValue("700002832");
				if ( childValue.length() > 0 ) {
					if ( parentValue != null && parentValue.length() > 0 ) {
						parentValue = parentValue + "," + childValue;
					} else {
						parentValue = childValue;
					}
				}
			}
			// Finding the parent by its parent id relies on the parent question's own "179" value
			// equalling that id, the same rule getRequiredRadioCheckboxAnswers uses to spot
			// parents; otherwise parentAnswer is null.
			Answer parentAnswer = answerMap.get(parentQuestionId);
			parentAnswer.setFullAnswer(parentValue);
			//for checkbox set value here
			if ( fieldMappings.containsKey(parentQuestionId) ) {
				String[] fieldMap = fieldMappings.get(parentQuestionId);
				if ( fieldMap[0] != null && fieldMap[0].length() > 0 ) {
					fieldMap[1] = parentValue;
					fieldMappings.put(parentQuestionId, fieldMap);
				}
			}
			//Dataset mapping	
			if ( datasetMappings.containsKey(parentQuestionId) ) {
				String[] datasetMap = datasetMappings.get(parentQuestionId);
				if ( datasetMap[0] != null && datasetMap[0].length() > 0 ) {
					datasetMap[1] = parentValue;
					datasetMappings.put(parentQuestionId, datasetMap);
				}
			}
		}
		
		//Set dataset mapping	
		iter = datasetMappings.keySet().iterator();
		// Dataset values are copied onto the base entry before it is submitted, so they go out in
		// the same write.
		while ( iter.hasNext() ) {
			String questionInstanceID = (String)iter.next();
			String[] datasetMap = datasetMappings.get(questionInstanceID);
			//fieldid & value
			if ( datasetMap != null && datasetMap.length == 2 ) {
				setDatasetMapValue( surveyBaseEntry, datasetMap[0], datasetMap[1] );
			}
		}
		
		Profiler.stop("CustomerSurvey#submitAnswers - Processing Data");

		// insert entry into CustomerSurvey_base and get back the Request ID
		setCustomerSurveyRequestID( remedyHandler.submitSurveyBase( surveyBaseEntry ) );
		if (logger.isDebugEnabled()){			
			 logger.debug("{" + getSurveyTemplateName() + "}: successfully submitted to " + "KS_SRV_CustomerSurvey_base" + ". Entry ID: " + getCustomerSurveyRequestID());
		}
		//then use the request Id to get the srv id and poplulate the customerSurveyInstanceID for this instance
		String csrv = getCustomerSurveyInstanceID();
		// The base submit above returns the request id that replaces the stored one. On the first
		// submit of a new survey, the instance id is then fetched by that request id and also used
		// as the session instance id.
		if (csrv == null || csrv.trim().length() == 0) {
			csrv = remedyHandler.getCustSurveyInstanceId(getCustomerSurveyRequestID());
			setCustomerSurveyInstanceID(csrv);
			setCustomerSessionInstanceID(csrv);
		}
		
		//Update answers, this will add answers to the cache
		AnswerCache.addPageQuestions(getSurveyTemplateInstanceID(),getCustomerSurveyInstanceID(),getPageInstanceID(),new ArrayList(answerMap.values()));
		
		//do mapping
		//Get SurveyResult for modification
		SimpleEntry entry = remedyHandler.getResultEntry(getCustomerSurveyInstanceID());
		// The answer cache is filled before the background thread writes the answers. The result
		// record is loaded, or built new with status "Active" and the instance, session and
		// template ids when it is missing.
		if ( entry == null ) {
			entry = new SimpleEntry();
			entry.setSchemaName("KS_SRV_SurveyResult");
			entry.setEntryItems(new Hashtable());
			entry.setEntryFieldValue("7","Active");
			entry.setEntryFieldValue("700001850",getCustomerSurveyInstanceID());
			entry.setEntryFieldValue("700001398",getCustomerSessionInstanceID());
			entry.setEntryFieldValue("700000800",getSurveyTemplateInstanceID());
		}
		
		iter = fieldMappings.keySet().iterator();
		while ( iter.hasNext() ) {
			String questionInstanceID = (String)iter.next();
			String[] fieldMap = fieldMappings.get(questionInstanceID);
			//fieldid & value
			String mapFieldID = fieldMap[0];
			String answerValue = fieldMap[1];
			//field id
			String questionFieldID = String.valueOf(Integer.valueOf(mapFieldID).intValue() - 1000);
			setFieldMapValue( entry, questionFieldID, questionInstanceID );
			//answer value	
			setFieldMapValue( entry, mapFieldID, answerValue );
		}
		
		//Submit
		//Failure to set mapping should not cause errors for users
		try {
			// A failed result write is logged at debug level and does not stop the submit.
			remedyHandler.setResultEntry(entry);
		} catch ( Exception e ) {
			logger.debug("CustomerSurvey::submitAnswers - error submitting KS_SRV_SurveyResult record: " + e);
		}
		
		// Apply Branching
		SurveyPage nextPage = 
	    getRemedyHandler().getNextPage(getSurveyTemplateInstanceID(),getPageInstanceID(),
	      getCustomerSessionInstanceID(),getCustomerSurveyRequestID(), true /*createBranch*/);
		// retrieve the page bean
	 	nextPageBean = PageCache.getPageByInstanceId(getSurveyTemplateInstanceID(), nextPage.getPageInstanceID());		

		// set next page instance id in the record
	 	SimpleEntry baseCsrv = new SimpleEntry(surveyBaseEntry.getSchemaName(), getCustomerSurveyRequestID());
	 	// A second, minimal base entry with the same request id stores the next page id, which
	 	// loadPageInfo reads first to follow the branch when the respondent resumes.
	 	baseCsrv.setEntryItems(new Hashtable());
 		baseCsrv.setEntryFieldValue(RemedyHandler.NEXTPAGEINSTANCEID_FIELDID, nextPageBean.getInstanceId());
 		// the session id is read back from the record when the submission is resumed
 		baseCsrv.setEntryFieldValue(RemedyHandler.CUSTOMERSESSION_FIELDID, getCustomerSessionInstanceID());
 		// This second submit happens after getNextPage, so the stored next page id matches the
 		// branch the handler chose.
 		remedyHandler.submitSurveyBase(baseCsrv);
	 	
	 	// add branch in Remedy 
    getRemedyHandler().createPageBranchingPath(getSurveyTemplateInstanceID(),
	      getCustomerSessionInstanceID(),getPageInstanceID(),nextPageBean.getInstanceId());
		
		Profiler.start("CustomerSurvey#submitAnswers - Create Answer Thread");
		// answers are written in a separate thread
		PostSubmitProcessor submitProcessor = 
	    new PostSubmitProcessor( this, getPageInstanceID(), nextPageBean);
		AnswerCreator answerCreator = new AnswerCreator(submitProcessor, answerEntryMap, anonymousSessionID, anonymousRecordingId);
		
		// The thread is never joined, so answer records may still be in flight when this method
		// returns; only the changed entries in answerEntryMap are passed to it.
		Thread answerCreatorThread = new Thread( answerCreator );
		answerCreatorThread.start();
		Profiler.stop("CustomerSurvey#submitAnswers - Create Answer Thread");
		
		Profiler.stop("CustomerSurvey#submitAnswers");
		return nextPageBean;
	}
	
	/**
	 * Returns the answer posted under "SRVQSTN_" plus the id, with a missing value treated as ""
	 * and the result cut to 4000 bytes by SurveyUtilities.truncateBytes.
	 */
	private String getAnswerForField( Map answersList, String questionInstanceID ) {
		String answer = (String)answersList.get( "SRVQSTN_" + questionInstanceID );
		//Fix null
		if ( answer == null ) {
			answer = "";
		}
		return SurveyUtilities.truncateBytes( answer, 4000 );
	}
	
	/**
	 * Turns null into "" and cuts the text to 255 bytes.
	 */
	private String getShortAnswer( String answer ) {
		//Fix null
		if ( answer == null ) {
			answer = "";
		}
		return SurveyUtilities.truncateBytes( answer, 255 );
	}

	public Map cachedEntries = new HashMap();
	
	public Map getCachedEntries() {
		return cachedEntries;
	}

	/**
	 * Asks the handler to deploy the template's resources, passing false as the last flag; the
	 * resource list is null until loadSurveyInfo has found resources.
	 */
	public void checkFileDeployment() throws Exception {
		getRemedyHandler().deploySurvey(getSurveyTemplateInstanceID(), getSurveyTemplateRequestID(), getResourcesEntries(), false);
	}
	
	public String getCustomerSurveyStatus() {
		return customerSurveyStatus;
	}
	
	public void setCustomerSurveyStatus(String customerSurveyStatus){
		this.customerSurveyStatus = customerSurveyStatus;
	}
	
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}	
	
	/**
	 * Replaces a null value with an empty string on first read, so callers never receive null.
	 */
	public String getSurveyHeaderText() {
		if (surveyHeaderText == null) // default to empty string
			surveyHeaderText = "";
		
		return surveyHeaderText;
	}

	public void setSurveyHeaderText(String surveyHeaderText) {
		this.surveyHeaderText = surveyHeaderText;
	}

	public String getQuestionsFileName() {
		return questionsFileName;
	}

	public void setQuestionsFileName(String questionsFileName) {
		this.questionsFileName = questionsFileName;
	}

	public String getConfirmationFileName() {
		return confirmationFileName;
	}

	public void setConfirmationFileName(String confirmationFileName) {
		this.confirmationFileName = confirmationFileName;
	}

	public String getErrorFileName() {
		return errorFileName;
	}

	public void setErrorFileName(String errorFileName) {
		this.errorFileName = errorFileName;
	}

	public String getHeaderFileName() {
		return headerFileName;
	}

	public void setHeaderFileName(String headerFileName) {
		this.headerFileName = headerFileName;
	}

	/**
	 * Returns "" when no stylesheet resource was found.
	 */
	public String getStylesheetFileName(){
		if (stylesheetFileName == null)
			return "";
		return stylesheetFileName;
	}

	public void setStylesheetFileName(String stylesheetFileName){
		this.stylesheetFileName = stylesheetFileName;
	}

	/**
	 * Returns "" when no script resource was found.
	 */
	public String getJavascriptFileName(){
		if (javascriptFileName == null)
			return "";
		return javascriptFileName;
	}

	public void setJavascriptFileName(String javascriptFileName){
		this.javascriptFileName = javascriptFileName;
	}

	public String getQuestionsHtmlText() {
		return questionsHtmlText;
	}

	public void setQuestionsHtmlText(String questionsHtmlText) {
		this.questionsHtmlText = questionsHtmlText;
	}

	public String getSurveyDirectory() {
		return surveyDirectory;
	}

	public void setSurveyDirectory(String surveyDirectory) {
		this.surveyDirectory = surveyDirectory;
	}
	
	public String getSubmitButtonText() {
		return submitButtonText;
	}
	
	public void setSubmitButtonText(String submitButtonText) {
		this.submitButtonText = submitButtonText;
	}
	
	public String getHeaderTextStyle() {
		return headerTextStyle;
	}
	
	public void setHeaderTextStyle(String headerTextStyle) {
		this.headerTextStyle = headerTextStyle;
	}
	
	public String getDisplayRedirectPage() {
		return displayRedirectPage;
	}
	
	public void setDisplayRedirectPage(String displayRedirectPage) {
		this.displayRedirectPage = displayRedirectPage;
	}

	public boolean isInlineHTML() {
		return inlineHTML;
	}

	public void setInlineHTML(boolean inlineHTML) {
		this.inlineHTML = inlineHTML;
	}

	public String getSubmitConfirmationText() {
		return submitConfirmationText;
	}

	public void setSubmitConfirmationText(String submitConfirmationText) {
		this.submitConfirmationText = submitConfirmationText;
	}

	public boolean isDeployNow() {
		return deployNow;
	}

	public void setDeployNow(boolean deployNow) {
		this.deployNow = deployNow;
	}

	/**
	 * Set only through setNextCustSurveyInstanceID or setIsTargetedChain.
	 */
	private boolean isTargetedChain = false;	
	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCompanyID() {
		return companyID;
	}

	public void setCompanyID(String companyID) {
		this.companyID = companyID;
	}

	public String getContactInfoValue() {
		return contactInfoValue;
	}

	public void setContactInfoValue(String contactInfoValue) {
		this.contactInfoValue = contactInfoValue;
	}

	public String getSurveyTemplateName() {
		return surveyTemplateName;
	}

	public void setSurveyTemplateName(String surveyTemplateName) {
		this.surveyTemplateName = surveyTemplateName;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getAttribute1() {
		return attribute1;
	}

	/**
	 * Each attribute setter also mirrors its value into the matching attributes slot, here index
	 * 0, so getAttributes stays in step.
	 */
	public void setAttribute1(String attribute1) {
		this.attribute1 = attribute1;
		attributes[0] = attribute1;
	}

	public String getAttribute2() {
		return attribute2;
	}

	public void setAttribute2(String attribute2) {
		this.attribute2 = attribute2;
		attributes[1] = attribute2;
	}

	public String getAttribute3() {
		return attribute3;
	}

	public void setAttribute3(String attribute3) {
		this.attribute3 = attribute3;
		attributes[2] = attribute3;
	}

	public String getAttribute4() {
		return attribute4;
	}

	public void setAttribute4(String attribute4) {
		this.attribute4 = attribute4;
		attributes[3] = attribute4;
	}

	public String getAttribute5() {
		return attribute5;
	}

	public void setAttribute5(String attribute5) {
		this.attribute5 = attribute5;
		attributes[4] = attribute5;
	}

	public String getSurveyTemplateInstanceID() {
		return surveyTemplateInstanceID;
	}

	public void setSurveyTemplateInstanceID(String surveyTemplateID) {
		this.surveyTemplateInstanceID = surveyTemplateID;
	}

	public String getOriginatingForm() {
		return originatingForm;
	}

	public void setOriginatingForm(String originatingForm) {
		this.originatingForm = originatingForm;
	}

	public String getOriginatingID() {
		return originatingID;
	}

	public void setOriginatingID(String originatingID) {
		this.originatingID = originatingID;
	}

	public String getCustomerSurveyRequestID() {
		return customerSurveyRequestID;
	}

	public void setCustomerSurveyRequestID(String customerSurveyRequestID) {
		this.customerSurveyRequestID = customerSurveyRequestID;
	}

	public boolean isAnonymous() {
		return anonymous;
	}

	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}

	public String getSurveyTemplateRequestID() {
		return surveyTemplateRequestID;
	}

	public void setSurveyTemplateRequestID(String surveyTemplateRequestID) {
		this.surveyTemplateRequestID = surveyTemplateRequestID;
	}

	public String getCustomerSurveyInstanceID() {
		return customerSurveyInstanceID;
	}

	public void setCustomerSurveyInstanceID(String customerSurveyInstanceID) {
		this.customerSurveyInstanceID = customerSurveyInstanceID;
	}

	public String getSurveyMethod() {
		return surveyMethod;
	}

	public List getResourcesEntries() {
		return resourcesEntries;
	}

	public boolean isAllowAnonymous() {
		return allowAnonymous;
	}

	public String getAnswersString() {
		return answersString;
	}

	public void setSurveyMethod(String surveyMethod) {
		this.surveyMethod = surveyMethod;
	}

	public void setResourcesEntries(List resourcesEntries) {
		this.resourcesEntries = resourcesEntries;
	}

	public void setAllowAnonymous(boolean allowAnonymous) {
		this.allowAnonymous = allowAnonymous;
	}

	public void setAnswersString(String answersString) {
		this.answersString = answersString;
	}

	public String getIpCallerId() {
		return this.ipCallerId;
	}

	public void setIpCallerId(String s) {
		this.ipCallerId = s;
	}


	public String getCustomerSessionInstanceID() {
		return customerSessionInstanceID;
	}

	public String getNextSurveyInstanceID() {
		return nextSurveyInstanceID;
	}

	public boolean isChainedSurvey() {
		return chainedSurvey;
	}

	public String getSurveyTemplateStatus() {
		return surveyTemplateStatus;
	}

	public String getSurveyInstanceStatus() {
		return surveyInstanceStatus;
	}

	public void setCustomerSessionInstanceID(String customerSessionInstanceID) {
		this.customerSessionInstanceID = customerSessionInstanceID;
	}
	
	public void setNextSurveyInstanceID(String nextSurveyInstanceID) {
		this.nextSurveyInstanceID = nextSurveyInstanceID;
	}

	public void setChainedSurvey(boolean chainedSurvey) {
		this.chainedSurvey = chainedSurvey;
	}

	public String getQuestions() {
		return questions;
	}

	public void setQuestions(String questions) {
		this.questions = questions;
	}

	public void setSurveyTemplateStatus(String surveyTemplateStatus) {
		this.surveyTemplateStatus = surveyTemplateStatus;
	}

	public void setSurveyInstanceStatus(String surveyInstanceStatus) {
		this.surveyInstanceStatus = surveyInstanceStatus;
	}

	public Locale getClientLocale() {
		return clientLocale;
	}

	public void setClientLocale(Locale clientLocale) {
		this.clientLocale = clientLocale;
	}

	
		
	public String getNextCustSurveyInstanceID() {
		return nextCustSurveyInstanceID;
	}

	private String nextCustSurveyInstanceID;

	/**
	 * Any non-empty id switches the targeted-chain flag on; null or empty leaves the flag as it
	 * was rather than clearing it.
	 */
	public void setNextCustSurveyInstanceID(String nextCustSurveyInstanceID) {
		if (
				(nextCustSurveyInstanceID != null)
				&&
				(! nextCustSurveyInstanceID.equals(""))
				)
			setIsTargetedChain (true);
		
		this.nextCustSurveyInstanceID = nextCustSurveyInstanceID;
	}
	
	public boolean isTargetedChain()
	{
		return isTargetedChain;
	}
	
	public void setIsTargetedChain(boolean isTargetedChain)
	{
		this.isTargetedChain = isTargetedChain;
	}

		public RemedyHandler getRemedyHandler() {
		return remedyHandler;
	}
	
	public SimpleEntry getCustomerSurveyBase() {
		return customerSurveyBase;
	}
	
	
	public String getInstanceID() {
		return instanceID;
	}

	public String getAdvanceQuestionsHTML() {
		return advanceQuestionsHTML;
	}

	/**
	 * Builds the tag text from the header file name on the first call and caches it. A header set
	 * later is not picked up, and with no header the cached value is "".
	 */
	public String getHeaderImgTag() {
		if(headerImgTag == null){
			if (getHeaderFileName() != null) {
				headerImgTag = "<img src='" + getHeaderFileName()+ "'";
			} else {
				headerImgTag = "";
			}
		}
		return headerImgTag;
	}

	public String getPageInstanceID() {
		return pageInstanceID;
	}
	
	public SimpleEntry getSurveyTemplate() {
		return surveyTemplate;
	}
	
	public String[] getAttributes() {
		return attributes;
	}

	public java.util.Date getCreateDate() {
		return createDate;
	}

	public java.util.Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public String getSubmitter() {
		return submitter;
	}

	public String getSubmitType() {
		return submitType;
	}

	public String getLastModifiedBy() {
		return lastModifiedBy;
	}


	public String getMaxCharsOnSubmit() {
		return maxCharsOnSubmit;
	}

	public String getSuccessMessage() {
		return successMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getCustomHeaderContent() {
		if (customHeaderContent == null)
			return "";
		return customHeaderContent;
	}
	
	public String getStyleInfo(){
		if (styleInfo == null)
			return "";
		return styleInfo;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public boolean isExpired() {
		return isExpired;
	}

	public void setQuestionDefaultHandler(QuestionDefaultHandler questionDefaultHandler) {
		this.questionDefaultHandler = questionDefaultHandler;
	}
	public void setRemedyHandler(RemedyHandler remedyHandler) {
		this.remedyHandler = remedyHandler;
	}

	/**
	 * Copies the record's values into the bean. The survey template must already be set, because
	 * the redirect page is read from it. Both dates must parse in the pattern MM/dd/yyyy HH:mm:ss,
	 * or a ParseException is thrown.
	 */
	public void setCustomerSurveyBase(SimpleEntry customerSurveyBase)
			throws Exception {
		this.customerSurveyBase = customerSurveyBase;
		if (customerSurveyBase != null) {
			
			DateFormat serverDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");// dateformat must match string returned from remedy

			// set values from incoming bean
			setInstanceID(customerSurveyBase.getEntryFieldValue(RemedyHandler.INSTANCEID_FIELDID));
			setAttribute1(customerSurveyBase.getEntryFieldValue(RemedyHandler.ATTRIBUTE1_FIELDID));
			setAttribute2(customerSurveyBase.getEntryFieldValue(RemedyHandler.ATTRIBUTE2_FIELDID));
			setAttribute3(customerSurveyBase.getEntryFieldValue(RemedyHandler.ATTRIBUTE3_FIELDID));
			setAttribute4(customerSurveyBase.getEntryFieldValue(RemedyHandler.ATTRIBUTE4_FIELDID));
			setAttribute5(customerSurveyBase.getEntryFieldValue(RemedyHandler.ATTRIBUTE5_FIELDID));
			//attributes 6-64
			String[] attributes = getAttributes();
			// Fills attributes 6 to 64 from ids built as "7000018" plus a two-digit number: i=6
			// gives "700001806" stored at index 5, and i=64 gives "700001864" at index 63.
			for (int i=6; i<=64; i++) {
				String id = "7000018";
				if (i<10) {id = id+"0";}
				id = id + i;
				attributes[i-1] = customerSurveyBase.getEntryFieldValue(id);
			}
			setCompanyID(customerSurveyBase.getEntryFieldValue(RemedyHandler.COMPANYID_FIELDID));
			setCompanyName(customerSurveyBase.getEntryFieldValue(RemedyHandler.COMPANYNAME_FIELDID));
			setContactInfoValue(customerSurveyBase.getEntryFieldValue(RemedyHandler.CONTACTINFOVALUE_FIELDID));
			setCustomerSurveyRequestID(customerSurveyBase.getEntryFieldValue(RemedyHandler.REQUESTID_FIELDID));			
			setCustomerSurveyStatus(customerSurveyBase.getEntryFieldValue(RemedyHandler.STATUS_FIELDID));			
			setFirstName(customerSurveyBase.getEntryFieldValue(RemedyHandler.FIRSTNAME_FIELDID));
			setLastName(customerSurveyBase.getEntryFieldValue(RemedyHandler.LASTNAME_FIELDID));
			setOriginatingForm(customerSurveyBase.getEntryFieldValue(RemedyHandler.ORIGINATINGFORM_FIELDID));
			setOriginatingID(customerSurveyBase.getEntryFieldValue(RemedyHandler.ORIGINATIONID_FIELDID));
			// The record's instance id fills both instanceID and customerSurveyInstanceID, and its
			// status fills both customerSurveyStatus and surveyInstanceStatus.
			setCustomerSurveyInstanceID(customerSurveyBase.getEntryFieldValue(RemedyHandler.INSTANCEID_FIELDID));
			setSurveyInstanceStatus(customerSurveyBase.getEntryFieldValue(RemedyHandler.STATUS_FIELDID));
			setDisplayRedirectPage(surveyTemplate.getEntryFieldValue(RemedyHandler.DISPLAY_REDIRECTPAGE_FIELDID));			
			setNextCustSurveyInstanceID(customerSurveyBase.getEntryFieldValue(RemedyHandler.NEXT_CUSTSURVEY_FIELDID));
			setCreateDate(serverDateFormat.parse(customerSurveyBase.getEntryFieldValue(RemedyHandler.CREATEDATE_FIELDID)));
			setSubmitter(customerSurveyBase.getEntryFieldValue(RemedyHandler.SUBMITTER_FIELDID));
			setLastModifiedDate(serverDateFormat.parse(customerSurveyBase.getEntryFieldValue(RemedyHandler.LASTMODIFIED_DATE_FIELDID)));
			setLastModifiedBy(customerSurveyBase.getEntryFieldValue(RemedyHandler.LASTMODIFIEDBY_FIELDID));
			setSubmitType(customerSurveyBase.getEntryFieldValue(RemedyHandler.CUSTOMER_SUBMIT_TYPE));

		}
	}

	public void setInstanceID(String instanceID) {
		this.instanceID = instanceID;
	}

	public void setAdvanceQuestionsHTML(String advanceQuestionsHTML) {
		this.advanceQuestionsHTML = advanceQuestionsHTML;
	}

	public void setPageInstanceID(String pageInstanceID) {
		this.pageInstanceID = pageInstanceID;
	}
	
	public void setSurveyTemplate(SimpleEntry surveyTemplate) {
		this.surveyTemplate = surveyTemplate;
	}

	public void setAttributes(String[] attributes) {
		this.attributes = attributes;
	}
	
	public void setAttributeInstanceEntries(SimpleEntry[] attributeInstances){
		this.attributeInstanceEntries = attributeInstances;
	}
	
	public SimpleEntry[] getAttributeInstanceEntries(){
		return attributeInstanceEntries;
	}

	public void setAttributeInstances(List<AttributeInstance> attInstanceBeans) {
		this.attributeInstances = attInstanceBeans;
	}
	public List<AttributeInstance> getAttributeInstances() {
		return attributeInstances;
	}

	public void setCreateDate(java.util.Date createDate) {
		this.createDate = createDate;
	}

	public void setLastModifiedDate(java.util.Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public void setSubmitType(String submitType) {
		this.submitType = submitType;
	}

	public void setSubmitter(String submitter) {
		this.submitter = submitter;
	}

	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public void setMaxCharsOnSubmit(String maxCharsOnSubmit) {
		this.maxCharsOnSubmit = maxCharsOnSubmit;
	}

	public void setSuccessMessage(String successMessage) {
		this.successMessage = successMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setCustomHeaderContent(String customHeaderContent) {
		this.customHeaderContent = customHeaderContent;
	}

	/**
	 * Expects a non-null status; only "expired", ignoring case, marks the survey expired.
	 */
	public void setStatus(String status){
		if (status.equalsIgnoreCase("expired"))
			isExpired = true;
		else
			isExpired = false;
	}

	public void setStyleInfo(String styleInfo) {
		this.styleInfo = styleInfo;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public void setCustomerSession(CustomerSession customerSession){
		this.customerSession = customerSession;
	}

	public void setAuthenticationRequired(boolean authenticationRequired) {
		this.authenticationRequired = authenticationRequired;
	}
	
	/**
	 * Scans the page's questions for the one whose "179" value equals parentId, and returns true
	 * when its "700001177" flag is "true" ignoring case. The question list is fetched again on
	 * every call.
	 */
	private boolean isRadioCheckboxRequired (String parentId, String pageInstanceID)throws Exception
	{
		String sRequired = "";
		
		Iterator it = remedyHandler.getQuestionEntries(getSurveyTemplateInstanceID(),pageInstanceID).iterator();
	    while (it.hasNext()) {
	        SimpleEntry se = (SimpleEntry)it.next();
	        if (se.getEntryFieldValue("179").equals(parentId))
	        {
	        	sRequired = se.getEntryFieldValue("700001177");
	        	if (sRequired.equalsIgnoreCase("true"))
	        	{
	        		return true;
	        	}
	        }
	     }			
		return false;
	}
	
	/**
	 * Finds "SRVQSTN_" plus the id in the delimited string and takes the text between the next "="
	 * and the next "<#NEXT#>". A non-blank value counts as answered, so "SRVQSTN_7=yes<#NEXT#>"
	 * answers id 7.
	 */
	private boolean isRadioCheckboxAnswered(String questionID, String answers)
	{
		boolean bValue = false;
		
		if (answers.indexOf("SRVQSTN_"+questionID) > -1 )
		{
			// The value must be followed by "<#NEXT#>" for the substring bounds to hold.
			int answerStart = answers.indexOf("=",answers.indexOf("SRVQSTN_"+questionID));
			answerStart++;
			int answerEnd = answers.indexOf("<#NEXT#>",answerStart);
			String theAnswer = answers.substring(answerStart,answerEnd);
		
			if (theAnswer.trim().length() > 0)
			{
				bValue = true;
			}
		}		
		
		return bValue;
	}

	/**
	 * Maps each required checkbox or radio-button group, keyed by parent id, to "true" or "false".
	 * A parent entry uses its own required flag, while a child asks isRadioCheckboxRequired about
	 * its parent.
	 */
	private Hashtable getRequiredRadioCheckboxAnswers(String answers, String pageInstanceID) throws Exception
	{
		Hashtable reqQuestions = new Hashtable();

		String surveyTemplateInstanceId=getSurveyTemplateInstanceID();
		List questionEntries = remedyHandler.getQuestionEntries(surveyTemplateInstanceId,pageInstanceID);

		Iterator it = null;
		
		if (questionEntries != null && questionEntries.size() > 0)
		{
			it = questionEntries.iterator();
			while (it.hasNext()) {
	          SimpleEntry se = (SimpleEntry)it.next();
	          String questionType = se.getEntryFieldValue("700000002");

	          String listType = se.getEntryFieldValue("700005010");
	          // Only list questions shown as checkboxes or radio buttons are considered, and both
	          // type fields must be non-null.
	          if (questionType.equalsIgnoreCase("List") && (listType.equalsIgnoreCase("Checkbox") || listType.equalsIgnoreCase("Radio Button")))
	          {
					String instanceId = se.getEntryFieldValue("179");
					String parentId = se.getEntryFieldValue("700000855");
					String required = se.getEntryFieldValue("700001177");

					boolean bReq = false;
					// A question whose own id equals its parent id is the group's parent.
					if (instanceId.equals(parentId))
					{
						bReq = required.equalsIgnoreCase("true");
					}
					else
					{
						bReq = isRadioCheckboxRequired(parentId,pageInstanceID);
					}
					if (bReq)
					{
						String hasAnswer = "false";
						// Once any member is answered, the group stays "true": a blank child C1
						// then an answered child C2 give "false" and then "true".
						if (reqQuestions.containsKey(parentId))
						{
							hasAnswer = (String)reqQuestions.get(parentId);
							if (hasAnswer.equalsIgnoreCase("false"))
							{
								hasAnswer = isRadioCheckboxAnswered(instanceId,answers)?"true":"false";
								if (hasAnswer.equalsIgnoreCase("true"))
									reqQuestions.put(parentId,hasAnswer);
							}
						}
						else
						{
							hasAnswer = isRadioCheckboxAnswered(instanceId,answers)?"true":"false";
							reqQuestions.put(parentId,hasAnswer);
						}
					}
				}
			}
		}
         
		return reqQuestions;
	}
	
	// appending questions that need to be answered into errormessage, keeping track of questioninfo objects in
	// case we need to use them
	// validate the date being passed back to us
	public boolean validateAnswers(String answers, String pageInstanceID) throws Exception
	{
		// Returns false when any checked question fails, and appends that question's message to
		// errorMessage. Only questions that are required or carry a pattern are checked, and a
		// question whose SRVQSTN_ key is absent from the string is not checked at all.
		boolean retVal = true;
		QuestionValidationInfo qvi = null;
		
		// Clearing here discards anything saveAnswers stored earlier, so saveAnswers has to run
		// after validation when those values are needed.
		clearAnswers();// clear here just in case.
		
		// 1 - retrieve ALL quetions on the page for this template using the pageInstanceId
		Hashtable questionInfos = new Hashtable();

		String surveyTemplateInstanceId=getSurveyTemplateInstanceID();
		List questionEntries = remedyHandler.getQuestionEntries(surveyTemplateInstanceId,pageInstanceID);

		Iterator it = null;
        
		if (questionEntries != null && questionEntries.size() > 0)
		{
			it = questionEntries.iterator();
			String aValue = "";
			boolean mustValidate = false;
			
			while (it.hasNext()) {
				mustValidate = false;
	          SimpleEntry se = (SimpleEntry)it.next();
	          
	         
	          // Is the question required or have a regex?
	          aValue = se.getEntryFieldValue("700001177");//required question
	          if (aValue != null)
	          {
	        	  if (aValue.equalsIgnoreCase("true"))
				  {
					  mustValidate = true;
				  }
	          }
	          
	          // A non-blank pattern also makes the question subject to validation even when it is
	          // not required.
	          aValue = se.getEntryFieldValue("700008001");//regex
	          if (aValue != null && (aValue.trim().length() > 0))
	          {
	        	  mustValidate = true;
	          }

	          if (mustValidate)
	          {
		          qvi = new QuestionValidationInfo();
		          qvi.setQuestionID(se.getEntryFieldValue("179"));
		          qvi.setRegExMessage(se.getEntryFieldValue("700001190"));//regex message
		          qvi.setRegExPattern(se.getEntryFieldValue("700008001"));//regex pattern
		          qvi.setRequiredQuestion(se.getEntryFieldValue("700001177"));//required question
		          qvi.setRequiredQuestionMessage(se.getEntryFieldValue("700001179"));//required question message
		          questionInfos.put(qvi.getQuestionID(),qvi);
				  
	          }
			}
		}
		
		// 2 - compare questions retieved from the database to the answer string passed from the form
		//         validation using rules contained within the database.
		Hashtable requiredRadioCheckboxes = getRequiredRadioCheckboxAnswers(answers,pageInstanceID);

		
		StringBuffer errorMessageAddon = new StringBuffer();
		
		// With no questions to check, the result stays true and errorMessage is not touched.
		if (questionInfos.size() > 0){
		if (requiredRadioCheckboxes != null)
         {
			String questionID = "";
	         String answerDataType = "";
	         String selectionType = "";
	         
	         int answerStart = 0;
	         int answerEnd = 0;
	         String theAnswer = "";
	         Iterator iterator = null;
	         String listAnswered = null;
	         

	         //loop through the listAnswered and make sure that it's all true at least
	         iterator = questionInfos.keySet().iterator();//get all questions on this page that need validation
	         while (iterator.hasNext()) {
	        	 questionID = (String)iterator.next();//question instance id
	        	 // Questions found in the required-group map are judged only on whether their
	        	 // group was answered; their patterns are not applied.
	        	 listAnswered = (String)requiredRadioCheckboxes.get(questionID);// check list, to see if everythings been answered
	        	 qvi = (QuestionValidationInfo)questionInfos.get(questionID);//get the info for this question that we've stored in memory
	        	 if (listAnswered != null)//see if its in the list of required checkbox or lists
	        	 {
	        		if (listAnswered.equalsIgnoreCase("false"))//see if it's been answered
	        		{
	        			retVal = false;// it's not been answered, set retVal to false
	        			errorMessageAddon.append(qvi.getRequiredQuestionMessage());//get the required questoin message
	    	        	errorMessageAddon.append("\\n");
	        		}
	        	 }
	        	 else// not a checkbox or a list that's required
	        	 {
	        		
	        		// Parses the answer with the same "=" and "<#NEXT#>" rule as
	        		// isRadioCheckboxAnswered.
	        		if (answers.indexOf("SRVQSTN_"+questionID) > -1 )// if there is an answer
	        		{
		        		answerStart = answers.indexOf("=",answers.indexOf("SRVQSTN_"+questionID));//find the equal sign
		        		answerStart++;//move ahead one to get to the answers chars
		        		answerEnd = answers.indexOf("<#NEXT#>",answerStart);// get the next answer delimiter
		        		theAnswer = answers.substring(answerStart,answerEnd);// get the answer for this question
	        			if (qvi.isRequiredQuestion() && theAnswer.trim().length() == 0)//see if this is a required question with no answer
			        	{
	        				retVal = false;//it is so it's not valid
			    			errorMessageAddon.append(qvi.getRequiredQuestionMessage());//make the error message
			            	errorMessageAddon.append("\\n");
			        	}
			        	// String.matches tests the whole answer, so the pattern "[0-9]+" rejects
			        	// "12a"; blank answers skip the pattern check.
			        	if (qvi.regExExists() && theAnswer.trim().length() > 0 && !theAnswer.matches(qvi.getRegExPattern()))// if theres an answer and it doesn't match the regex
			        	{
			        		retVal = false;
			        		errorMessageAddon.append(qvi.getRegExMessage());//make the error message
			      	        errorMessageAddon.append("\\n");
			        	}
	        		}//got an answer
	        	 }//not a required list hash item
	         }//while
         }//if we've got the list of required lists
		}//if question entries to deal with 

    	if (!retVal)
    	{
    		// Messages are separated by the two characters backslash and n rather than a newline
    		// character, and a separator is added only when errorMessage already holds text.
    		if (errorMessage.trim().length() > 0)
    	   	{
    			errorMessage += "\\n";
    	    }
    	   	
    	   	errorMessage += errorMessageAddon.toString();
    	}
    	

				
		return retVal;
	}
	
	public Hashtable getAnswers()
	{
		return answers;
	}
	public CustomerSession getCustomerSession(){
		return customerSession;
	}
	public boolean isAuthenticationRequired(){
		return authenticationRequired;
	}
	
	/**
	 * Keeps only request parameters whose names start with SRVQSTN_, storing the first value of
	 * each under its full parameter name.
	 */
	public void saveAnswers(HttpServletRequest request)
	{
		Enumeration iterator = request.getParameterNames();
		String parameterName = "";
		String value = "";
		while (iterator.hasMoreElements()) {
			parameterName = (String)iterator.nextElement();
			if (parameterName.startsWith("SRVQSTN_"))
			{
				// it's an answer, so we might need it later, hanging on to the value of the form
				value = request.getParameter(parameterName);
				answers.put(parameterName,value);
			}
		}
	}
	
	public void clearAnswers()
	{
		answers.clear();	
	}

	public boolean getIsNewPage(){
		return isNewPage;
	}

	/**
	 * Boolean.valueOf gives true only for "true" ignoring case; null or anything else gives false.
	 */
	public void setIsNewPage(String isNewPage){
		this.isNewPage = Boolean.valueOf(isNewPage).booleanValue();
	}

	/**
	 * A completed survey never shows a new page; otherwise the page decides, using the
	 * respondent's instance id and the template id.
	 */
	private void setIsNewPage(SurveyPage page) {
		String isPageNew = "false";
	    
		if ("Completed".equalsIgnoreCase(getCustomerSurveyStatus()))
	       isPageNew = "false"; 
	    else 
	       isPageNew = page.retrieveIsPageNew( getRemedyHandler(), getCustomerSurveyInstanceID(), getSurveyTemplateInstanceID() );
	    setIsNewPage(isPageNew);

	}

	public void setPageName(String pageName){
		this.pageName = pageName;
	}
	
	public String getPageName(){
		return pageName;
	}
	
	public Template getTemplate() {
		return template;
	}

	/**
	 * Set only through setCustomerSession, and needed by every lock method.
	 */
	private CustomerSession customerSession = null;
	private boolean authenticationRequired;
	
	/**
	 * Validation rules for one question; a null argument to any setter leaves the empty or false
	 * default in place.
	 */
	private class QuestionValidationInfo
	{
		private String questionID = "";
		private boolean regExExists = false;
		private String regExPattern = "";
		private String regExMessage = "";
		private boolean requiredQuestion = false;
		private String requiredQuestionMessage = "";
		
		public String getQuestionID() {
			return questionID;
		}
		public void setQuestionID(String questionID) {
			if (questionID != null)
				this.questionID = questionID;
		}
		public String getRegExMessage() {
			return regExMessage;
		}
		public void setRegExMessage(String regExMessage) {
			if (regExMessage != null)
				this.regExMessage = regExMessage;
		}
		public String getRegExPattern() {
			return regExPattern;
		}
		/**
		 * regExExists follows the pattern and is true only for a non-blank pattern.
		 */
		public void setRegExPattern(String regExPattern) {
			if (regExPattern != null)
			{
				this.regExPattern = regExPattern;
				if (regExPattern.trim().length() > 0)
					regExExists = true;
				else
					regExExists = false;
			}
			else
				regExExists = false;
		}
		public boolean isRequiredQuestion() {
			return requiredQuestion;
		}
		public void setRequiredQuestion(boolean requiredQuestion) {
			this.requiredQuestion = requiredQuestion;
		}
		/**
		 * Only "true", ignoring case, sets the flag; any other value leaves it unchanged.
		 */
		public void setRequiredQuestion(String requiredQuestion) {
			if (requiredQuestion != null)
			{
				if(requiredQuestion.equalsIgnoreCase("true"))
					this.requiredQuestion = true;
			}
		}
		public String getRequiredQuestionMessage() {
			return requiredQuestionMessage;
		}
		public void setRequiredQuestionMessage(String requiredQuestionMessage) {
			if (requiredQuestionMessage != null)
				this.requiredQuestionMessage = requiredQuestionMessage;
		}
		public boolean regExExists()
		{
			return regExExists;
		}
	}
	

}
