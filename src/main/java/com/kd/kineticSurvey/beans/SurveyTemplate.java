package com.kd.kineticSurvey.beans;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;

/**
 * Wraps one survey page entry and the header values from its survey template. The public
 * constructor performs the remote lookups, while the no-arg constructor leaves every field at its
 * default.
 */
public class SurveyTemplate {

	static String CONTENTSHTML_ELEMENTHTML_FIELDID   = "700001690";
	static String CONTENTSHTML_SURVEYID_FIELDID      = "700000800";
	static String CONTENTSHTML_PAGEID_FIELDID        = "179";
	static String CONTENTSHTML_STATUS_FIELDID        = "7";
	static String CONTENTSHTML_EDITSESSIONID         = "700002320";
	static String CUSTOM_HEADER_CONTENT_FIELDID      = "70000100";
	static String PAGE_STYLE_FIELD_ID                = "700001053";
	
	private String stylesheetFileName = null;
	private boolean validSession = false;
	private String customHeaderContent = "";
	private String styleInfo = "";
	private String pageID;
	private String applicationName;
    
	private String instanceID = "";
	private SimpleEntry templateEntry = null;
	private RemedyHandler remedyHandler = null;

	public SurveyTemplate() {
	}

	/**
	 * Creates survey template 
	 * @param remedyHandlerParam  must be valid
	 */
	public SurveyTemplate (RemedyHandler remedyHandlerParam, 
		                   String surveyInstanceIDParam, 
                           String pageIDParam) throws Exception {
        
		// The handler is stored before any lookup, so it is set even when a later lookup throws
		// and the constructor fails.
		setRemedyHandler(remedyHandlerParam);
		setPageID(pageIDParam); 
		
		// Qualification to get the survey page by survey ID and page ID
		String qualification = "'" + CONTENTSHTML_SURVEYID_FIELDID + "'=\"" + 
		      quoteQualificationValue(surveyInstanceIDParam)  + "\" AND '" + CONTENTSHTML_PAGEID_FIELDID + "'=\"" + quoteQualificationValue(pageIDParam) + "\"";
        // Load Template info 
		this.setTemplateEntry(remedyHandlerParam.getSurveyPage(qualification));

		//Get Styles 
		this.setStyleInfo(this.getTemplateEntry().getEntryFieldValue(PAGE_STYLE_FIELD_ID));
		
		// Get Custom header (from survey template)
		SimpleEntry templateEntry = remedyHandlerParam.getSurveyTemplate("'179'=\"" + quoteQualificationValue(surveyInstanceIDParam) + "\"");
		// The custom header and application name come from the survey template record, not from
		// the page entry loaded above. That record is matched by field 179 against the instance
		// ID.
		this.setCustomHeaderContent(templateEntry.getEntryFieldValue(CUSTOM_HEADER_CONTENT_FIELDID));
		this.setApplicationName(templateEntry.getEntryFieldValue(RemedyHandler.APPLICATION_NAME_FIELDID));

		// Save instance ID
		this.setInstanceID(surveyInstanceIDParam);
	}

	/**
	 * Doubles embedded double quotes so the value stays a single string literal in a qualification.
	 */
	private static String quoteQualificationValue(String value) {
		// A null value is passed through unchanged, so the qualification gets the text "null"
		// between the quotes.
		if (value == null) {
			return value;
		}
		// Doubling keeps the value inside its quoted literal. For example, ab"c becomes ab""c, so
		// the quote cannot end the string early.
		return value.replace("\"", "\"\"");
	}

	public void setTemplateEntry(SimpleEntry templateEntryParam) {
	  templateEntry = templateEntryParam;	
	}

	public void setRemedyHandler(RemedyHandler remedyHandlerParam) { 
	  remedyHandler = remedyHandlerParam;
	}

	public void setPageID(String pageIDParam) {
	  pageID = pageIDParam;	
	}

	public void setStylesheetFileName(String filename) {
      this.stylesheetFileName =  filename;
		
	}

	public SimpleEntry getTemplateEntry() {
	   return templateEntry;	
	}

	public RemedyHandler getRemedyHandler() {
	  return remedyHandler;	
	}

	public String getPageID() {
		return pageID;
	}

	public String getStylesheetFileName() {
		return stylesheetFileName;
	}

	/**
	 * Returns true if the entry is in 'Editing' state and its edit session ID matches the given session ID. 
	 * This SurveyTemplate instance must be fully initialised when called.
	 * @param sessionIDParam
	 */
	public boolean isValidSession(String sessionIDParam) {
		// Both field reads need the template entry to be loaded. On a no-arg instance this throws
		// NullPointerException.
		String contentsEditSessionID = this.getTemplateEntry().getEntryFieldValue(CONTENTSHTML_EDITSESSIONID);
		String status = this.getTemplateEntry().getEntryFieldValue(CONTENTSHTML_STATUS_FIELDID);
		// Status is compared first and without a null guard, so a page with no status value throws
		// instead of returning false.
		if ((status.equals("Editing")) && (sessionIDParam != null) && (sessionIDParam.equals(contentsEditSessionID))) {
			return true;
		}
		return false; 
	}

	/**
	 * Returns the HTML containing all questions for this page.
	 */
	public String getQuestionsHTML() throws Exception {
		return this.getTemplateEntry().getEntryFieldValue(CONTENTSHTML_ELEMENTHTML_FIELDID);
	}

	public String getSurveyID() {
		return this.getTemplateEntry().getEntryFieldValue(CONTENTSHTML_SURVEYID_FIELDID);
	}

	public String getCustomHeaderContent() {
		// The constructor may store null here from a missing header field. This getter maps that
		// null to an empty string.
		if (this.customHeaderContent == null) {
		  return "";	
		}
		return customHeaderContent;
	}

	public void setCustomHeaderContent(String customHeaderContent) {
		this.customHeaderContent = customHeaderContent;
	}

	/**
	 * Returns all the page <style > tag content.
	 */
	public String getStyleInfo() {
		return styleInfo;
	}

	public void setStyleInfo(String styleInfo) {
		// Null is stored as an empty string, so getStyleInfo never returns null after this setter
		// runs.
		if (styleInfo == null) {
			this.styleInfo = "";
		}
		else {
			this.styleInfo = styleInfo;
		}
		
	}

	/**
	 * Returns the survey instance ID.
	 */
	public String getInstanceID() {
		return instanceID;
	}

	public void setInstanceID(String instanceID) {
		// Null is ignored, so the previous value (initially "") is kept.
		if (instanceID != null) {
		  this.instanceID = instanceID;
		}
	}

	public void setApplicationName(String applicationName) {
      this.applicationName = applicationName;
	}
	
	public String getApplicationName() {
		return this.applicationName;
	}

}
