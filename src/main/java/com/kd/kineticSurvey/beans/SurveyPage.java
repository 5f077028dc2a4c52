package com.kd.kineticSurvey.beans;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.ksr.beans.Answer;
import com.kd.ksr.beans.Page;
import com.kd.ksr.beans.Template;
import com.kd.ksr.cache.AnswerCache;
import com.kd.ksr.cache.PageCache;
import com.kd.ksr.cache.TemplateCache;
import com.kd.ksr.cache.beans.SubmissionAnswers;
import com.kd.ksr.profiling.Profiler;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SurveyPage 
{
	private String surveyInstanceID;
	private String pageInstanceID;
	private String pageHTML;
	private String pageType;
	private String pageName;
	private String customerSurveyRequestID;
	private java.util.Locale clientLocale;
	private String successMessage = "";
	private String errorMessage = "";
	private String lookupValueId = "";
	private String styleInfo = "";
	private String displayRedirectPage;

	private static Logger logger = SurveyLogger.getLogger();
	/**
	 * This field is static, so setTemplateName on any instance changes the name shown in log lines
	 * for every SurveyPage.
	 */
	private static String templateName = "";

	private RemedyHandler remedyHandler = null;

	// this constructor is given a handle to the Remedy layer of code.
	public SurveyPage(RemedyHandler remedyHandler)
	{
	      this.remedyHandler = remedyHandler;
	}

	private RemedyHandler getRemedyHandler()
	{
		return remedyHandler;
	}
	
	/**
	 * This inner class is used to hold instances of dynamic text <fld></fld> tags.
	 */
	class FieldTAG {
		String ID;
		String tag;                
		FieldTAG(String tag) {
			setTag(tag);
			// The id is the text between the opening tag and the first ';'. A tag without ';'
			// makes substring throw.
			ID = tag.substring("<FLD>".length(), tag.indexOf(";"));
		}
		FieldTAG(String tag, boolean attachment) {
			setTag(tag);
			ID = tag.substring("<ATTACH>".length(), tag.indexOf(";"));
		}
		
		void setTag(String tag) {						
			// copy content of tag into fieldtag
			StringBuffer replaceTag = new StringBuffer(tag.length());						
			for(int i=0; i<tag.length(); i++) {				
				replaceTag.append(tag.charAt(i));
			}			
			this.tag = replaceTag.toString();
		}
		
		// getter/setters
		String getID() { return ID; }
		void setID(String newID) { if( newID != null ) { ID = newID;} }
		String getTag() { return tag; }		
	}
	
	/**
	 * This method parses all of the field tags from the provided string and returns them
	 * in a List.
	 * @param text the string to scan for field tags
	 * @return a List with all of the field tags for the given string
	 */
	List getFieldTags(String text) {
		
		// A "<FLD>" without a closing tag makes fldEndPos -1, and substring then throws.
		int fldStartPos=text.indexOf("<FLD>"), fldEndPos=-1;
		List fieldTags = new Vector();		
		while(fldStartPos >= 0) {
			fldEndPos = text.indexOf("</FLD>", fldStartPos + ("<FLD>").length());
			String fieldTAG = text.substring(fldStartPos, fldEndPos+("</FLD>").length());			
			fieldTags.add(new FieldTAG(fieldTAG));			
			fldStartPos = text.indexOf("<FLD>",fldEndPos);
		}		
		return fieldTags;
	}

	List getAttachmentFieldTags(String text) {
		
		// Lowercase attachment tags are normalised, but mixed case is not.
		text = text.replaceAll("<attach>", "<ATTACH>");
		text = text.replaceAll("</attach>", "</ATTACH>");
		
		int fldStartPos=text.indexOf("<ATTACH>"), fldEndPos=-1;
		List fieldTags = new Vector();		
		while(fldStartPos >= 0) {
			fldEndPos = text.indexOf("</ATTACH>", fldStartPos + ("<ATTACH>").length());
			String fieldTAG = text.substring(fldStartPos, fldEndPos+("</ATTACH>").length());			
			fieldTags.add(new FieldTAG(fieldTAG, true));			
			fldStartPos = text.indexOf("<ATTACH>",fldEndPos);
		}		
		return fieldTags;
	}
	
	/**
	 * This method replaces every occurrence of the given three-character encoded string
	 * in the buffer with the given replacement.
	 */
	StringBuffer replaceEncodeChar(StringBuffer value, String encodeStr, String replaceStr) {
				
		int idx; 
		// Only three characters are replaced at each match, so encodeStr must be exactly three
		// characters long. A replaceStr that contains encodeStr would loop forever.
		while ( (idx=value.indexOf(encodeStr)) != -1) {
			value = value.replace(idx, idx+3, replaceStr);
		}			
		return value;
	}
	
	/**
	 * This method is used to replace dynamic text fields in a page.
	 * @throws Exception
	 */
	void replaceDynamicTextDIV(String elementID, String sourceForm, SimpleEntry sourceEntry, String dTextInstanceId) throws Exception 
	
	{
		// The page HTML is searched twice: first for an old-style DIV carrying both id and
		// SOURCE_FORM, then for a new-style id built from the dynamic text instance id. A
		// new-style match makes newFormat true, so every FLD tag is read from elementID and only
		// the first tag is replaced.
		Profiler.start("SurveyPage#replaceDynamicTextDIV");

		String dynamicTextTAG  = "<DIV id='"  + elementID + "' SOURCE_FORM='"  + sourceForm  +"'";
		boolean newFormat = false;
		
		int divLocation = this.getPageHTML().indexOf(dynamicTextTAG);
		if (divLocation == -1)
		{
			dynamicTextTAG  = "id='DYNAMIC_TEXT_" + dTextInstanceId;
			divLocation = this.getPageHTML().indexOf(dynamicTextTAG);
			if (logger.isTraceEnabled()) 
			{
				logger.trace("{" + templateName + "}: Using new dynamic text style.");
			}
			newFormat = true;
		}
		else
		{
			if (logger.isTraceEnabled())
			{
				logger.trace("{" + templateName + "}: Using old dynamic text style.");
			}
		}
		
		// The test is greater than zero, not zero or more, so a tag found at the very first
		// character of the page is treated the same as no tag and the page is left unchanged.
		if ( divLocation > 0  )
		{
			String dynamicText = null;
		    String replacedText = null;
			int endOfText = 0;
			int startofText = 0;
			
			// the startTAG location begins at the open tag <DIV id=...> and the end DIV is </DIV>.
			// calculate the location just past the end of the opening tag.
			divLocation += dynamicTextTAG.length();

			// These formats are built on every call and never shared. SimpleDateFormat instances
			// are not thread safe, so a shared static instance would need locking.
			DateFormat serverDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");	// server's format
			DateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			DateFormat serverDateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd");	// server's format
			DateFormat clientDateFormat = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.MEDIUM, this.getClientLocale()); // client's format.

			// The text runs from just past the first '>' after the matched id to the next
			// lowercase "</div>". An uppercase closing tag is not matched; endOfText then becomes
			// -1 and substring throws.
			startofText = this.getPageHTML().indexOf(">", divLocation)+1;
			endOfText = this.getPageHTML().indexOf("</div>", startofText);

			    
			StringBuffer HTMLStringBuffer = new StringBuffer(this.getPageHTML());
			dynamicText = this.getPageHTML().substring(startofText, endOfText);

			// Replace any instances of lower case fld with upper case, if found.
			dynamicText = dynamicText.replaceAll("<fld>","<FLD>");
			dynamicText = dynamicText.replaceAll("</fld>","</FLD>");
			
			replacedText = dynamicText;
			
			// Get the time zone offset of the user viewing the survey.
			int tz = this.getRemedyHandler().getHelperContext().getTimezoneOffset();
			String tzOffset = SurveyUtilities.formatTzOffset(tz);
			
			if (logger.isTraceEnabled())
			{
				logger.trace("{" + templateName + "}: Dynamic Text : [" + dynamicText + "].");
			}
			// collect the <FLD> tags in the dynamic text.
			List fieldTAGs = getFieldTags(dynamicText);
			
			
			if ( fieldTAGs.size() > 0 ) {
				
				// This pattern accepts compact or separated dates, with an optional time,
				// milliseconds and a Z. Only values that match it are passed to the ISO 8601
				// parser, which still needs the full "yyyy-MM-dd'T'HH:mm:ss'Z'" shape. Other
				// matching forms, such as "20240102", fail to parse, are logged at debug level and
				// are left as they are.
				Pattern r = Pattern.compile("^(\\d{4})\\D?(0[1-9]|1[0-2])\\D?([12]\\d|0[1-9]|3[01])(\\D?([01]\\d|2[0-3])\\D?([0-5]\\d)\\D?([0-5]\\d)?\\D?(\\d{3})?([zZ])?)?$");
				Matcher m = null;
				
				Iterator itr = fieldTAGs.iterator();         
				while(itr.hasNext()) {                         
					FieldTAG tag = (FieldTAG)itr.next();				
					
					if (newFormat)
					{
						tag.setID(elementID);
					}
										
					String value = "";
					try {
						value = sourceEntry.getEntryFieldValue(tag.getID());
						
						// TIME fields come in the server's format and are reformatted for the
						// client's locale; CHAR values that look like ISO 8601 date/times are
						// shifted by the client's time zone offset and reformatted as well.
						
						String fieldType = sourceEntry.getEntryFieldType(tag.getID());
										
						// fieldType comes from sourceEntry. If it is null, this throws
						// NullPointerException, which is caught below and turns the value into an
						// empty string.
						if(fieldType.equals("TIME")) {
							Date dt = serverDateFormat.parse(value);
							value = clientDateFormat.format(dt);
						} else if (fieldType.equals("CHAR") )
						{
							m = r.matcher(value);
							if (m.matches())
							{
								Calendar utc = Calendar.getInstance(this.getClientLocale());
								utc.setTimeZone(TimeZone.getTimeZone(tzOffset));
								try
								{
									utc.setTime(iso8601Format.parse(value));
									// Adding tz * -1 minutes subtracts the offset. For example,
									// with tz = 300, 12:00 parsed becomes 07:00 before it is
									// formatted.
									utc.add(Calendar.MINUTE, tz * -1);
									value = clientDateFormat.format(utc.getTime().getTime());
								}
								catch (ParseException pe)
								{
									logger.debug("failed to convert the date/time value to the client's locale format: " + value);
								}
							}
						}
					} catch(NullPointerException ne) {
						logger.error("{" + templateName + "}: Field ID " + tag.getID() + " was not valid for form " + sourceForm);
						value = "";
					}
					
					if (value == null)
					{
						value = "";
					}
					
					String valuePart =  value == null ? "" : value;
										
					// The value is HTML-escaped first and then escaped for regex use, because
					// replaceAll treats '$' and '\' in the replacement as special.
					valuePart = SurveyUtilities.fixForHTML(valuePart);	
					valuePart = SurveyUtilities.encodeRegChars(valuePart);
										
					// The tag text is escaped too, so it is matched literally as a regex. Every
					// occurrence of the same tag is replaced at once.
					replacedText = replacedText.replaceAll(SurveyUtilities.encodeRegChars(tag.getTag()), valuePart);

					if (logger.isTraceEnabled())
					{
						logger.trace("{" + templateName + "}: Replaced Dynamic Text : "  + replacedText);
					}
					
					if (newFormat)
					{
						break;
					}
				}
				
			}
			

				// look for and replace any attachment fields
				List attachmentFieldTAGs = getAttachmentFieldTags(dynamicText);
				
				if ( attachmentFieldTAGs != null && attachmentFieldTAGs.size() > 0 ) {
					Iterator itr = attachmentFieldTAGs.iterator();
					
					while(itr.hasNext()) {
						FieldTAG tag = (FieldTAG)itr.next();
						
						try {
							// The "179" value of sourceEntry is passed to getAnswerValue together
							// with the tag's id. A null sourceEntry throws here, and the tag is
							// left in place.
							String value = this.getRemedyHandler().getAnswerValue(sourceEntry.getEntryFieldValue("179"), tag.getID());
							
							String valuePart =  value == null ? "" : value;
							
							valuePart = SurveyUtilities.fixForHTML(valuePart);	
							
							valuePart = SurveyUtilities.encodeRegChars(valuePart);
							
							replacedText = replacedText.replaceAll(SurveyUtilities.encodeRegChars(tag.getTag()), valuePart);
							
							if (logger.isTraceEnabled()) 
							{
								logger.trace("}" + templateName + "}: Replaced Dynamic Text : "  + replacedText);
							}
						
						} catch(NullPointerException ne) {
							logger.error("Attachment Field ID " + tag.getID() + " was not valid for form " + sourceForm);
						}
					}
				}
				
				// Finally, replace the text in the master HTML string.
				HTMLStringBuffer.replace(startofText, endOfText, replacedText);			
			// and make it the new master string again.
				this.setPageHTML(HTMLStringBuffer.toString());
		}
		Profiler.stop("SurveyPage#replaceDynamicTextDIV");
	}

	// Do the actual processing of Dynamic Text into the HTML properties.
	// It will call replaceDynamicTextDiv to do the actual substitution into the page.
	void processDynamicText(List dynamicTextList, SimpleEntry sourceEntry) throws Exception
	{
		// If we're trying to process dynamic text and there is no source entry, go back.
		if (sourceEntry == null)
		{
			return;
		}
		Iterator itr = dynamicTextList.iterator();

		if (logger.isTraceEnabled())
		{
			logger.trace("{"  + templateName + "}: processing " + dynamicTextList.size() + " dynamic texts.");
		}
		while(itr.hasNext())
		{                         
			SimpleEntry dtEntry = (SimpleEntry)itr.next();
			String elementID = "DYNAMIC_TEXT_" + dtEntry.getEntryFieldValue(RemedyHandler.CONTENTS_HTML_INSTANCE_ID);
			String sourceForm = dtEntry.getEntryFieldValue(RemedyHandler.CONTENTS_HTML_SOURCE_FORM);
			replaceDynamicTextDIV(elementID, sourceForm, sourceEntry, dtEntry.getEntryFieldValue("179"));
		}
	}

	/**
	 * This method fetches the dynamic text elements from the page cache for the page
	 * being requested.  It processes these, making any substitutions necessary, and
	 * inserts them into the page's HTML.
	 * @param clientLocale locale of requesting client
	 * @param remedyHandler the Remedy handler we presently have
	 * @throws Exception
	 */
	public void populateDynamicText(Locale clientLocale, RemedyHandler remedyHandler, SimpleEntry customerSurvey, String customerSurveyInstanceId) throws Exception {
		
		Profiler.start("SurveyPage#populateDynamicText");
		
		this.setClientLocale(clientLocale);

		// retrieve any dynamic text items for the current page from the page cache.
		Profiler.start("SurveyPage#populateDynamicText - Get Page Dynamic Texts");
		Page page = PageCache.getPageByInstanceId(this.getSurveyInstanceID(), this.getPageInstanceID());
		List<SimpleEntry> dynamicTextEntries = page.getDynamicTextElementsList();
		Profiler.stop("SurveyPage#populateDynamicText - Get Page Dynamic Texts");

		// make sure we have dynamic text entries.
		if ( dynamicTextEntries != null && dynamicTextEntries.size() > 0 )
		{
			SubmissionAnswers submissionAnswers = null;
			SimpleEntry baseEntry = null;
			// process each entry one at a time.
			for (SimpleEntry dtEntry : dynamicTextEntries) 
			{
				String sourceForm = dtEntry.getEntryFieldValue(RemedyHandler.CONTENTS_HTML_SOURCE_FORM);
				String dynamicText = dtEntry.getEntryFieldValue(RemedyHandler.CONTENTS_HTML_DYNAMIC_TEXT);
				
				// The new dynamic text style will not populate the source form, so we mark those as the new style.
				if (sourceForm != null && !sourceForm.equals("") && !sourceForm.equals("KS_SRV_Manager"))
				{
					// old style - won't look like the new stuff
					Profiler.start("Dynamic Text Question");
					Profiler.setAttribute("Question Id", dtEntry.getEntryFieldValue("179"));
					
					List customerBaseDynamicTextItems = new Vector();
					List resultsDynamicTextItems = new Vector();
					if(sourceForm!=null&&sourceForm.equals("KS_SRV_CustomerSurvey_base")) {
						customerBaseDynamicTextItems.add(dtEntry);
						processDynamicText(customerBaseDynamicTextItems, customerSurvey);
					}
	
					if(sourceForm!=null&&sourceForm.equals("KS_SRV_SurveyResult")) {
						resultsDynamicTextItems.add(dtEntry);
						// get the survey result entry for this page
						SimpleEntry surveyResult = remedyHandler.getSurveyResultEntry(customerSurvey.getEntryFieldValue(RemedyHandler.INSTANCEID_FIELDID));
						processDynamicText(resultsDynamicTextItems, surveyResult);
					}
					
					Profiler.stop("Dynamic Text Question");
				}
				else // new format - fields are given as <FLD> tags ending in ;BASE or ;ANSWER
				{
					// Answers and the base entry are each loaded once, lazily, and only when some
					// dynamic text refers to them. They are then reused for later entries on the
					// page.
					if (submissionAnswers == null && dynamicText.toUpperCase().contains("ANSWER</FLD>"))
					{
						submissionAnswers = AnswerCache.getSubmissionAnswers(this.getSurveyInstanceID(), customerSurveyInstanceId);
					}
					
					if (baseEntry == null && dynamicText.toUpperCase().contains("BASE</FLD>"))
					{
						// With no submission, base fields come from the template's own entry
						// instead of a customer survey record.
						if (customerSurveyInstanceId == null)
						{
							Template template = TemplateCache.getTemplateByInstanceId(this.getSurveyInstanceID());
							baseEntry = template.getEntry();
						} else {
							baseEntry = remedyHandler.getCustomerSurveyEntry(customerSurveyInstanceId);
						}
					}
					
					Profiler.start("Dynamic Text Question");
					Profiler.setAttribute("Question Id", dtEntry.getEntryFieldValue("179"));
					processNewDynamicTextFormat(dtEntry, remedyHandler, customerSurveyInstanceId, baseEntry, submissionAnswers);				
					Profiler.stop("Dynamic Text Question");
				}
			}
		}
		Profiler.stop("SurveyPage#populateDynamicText");
	}
	
	// processNewDynamicTextFormat
	// This will process a SimpleEntry representing the entry in KS_SRV_ContentsHTML that relates to dynamic text.
	// It will perform any substitutions needed. it may or may not require fields from the current CustomerSurvey
	// record or any question entries that exist for the given CustomerSurvey.
	private void processNewDynamicTextFormat(SimpleEntry dtEntry, RemedyHandler remedyHandler, String customerSurveyInstanceId, SimpleEntry baseEntry, SubmissionAnswers submissionAnswers) throws Exception
	{
		String dynamicText = dtEntry.getEntryFieldValue(RemedyHandler.CONTENTS_HTML_DYNAMIC_TEXT);

	     // if it's null it's strange and we can't process it.
	     if ( dynamicText == null )
	     {
	  	   logger.error("{"  + templateName + "}: processNewDynamicTextFormat was called with no dynamic text to process.");
	  	   throw new Exception("Dynamic Text was not found in Remedy");
	     }	   
	     
	     // chunks that have already been processed are skipped
	     ArrayList doneChunks = new ArrayList();
	     
	     // get the first spot of a new chunk.
	     int currSpot = dynamicText.indexOf("<FLD>");
	     
	     // we will continually search the dynamic text from the current spot + 1.
	     for ( ; currSpot > -1; currSpot = dynamicText.indexOf("<FLD>", currSpot+1 ))
	     {
	    	 // from the beginning of this chunk's designator, get everything from the end of the opening tag to the closing tag
	    	 String textChunk = dynamicText.substring(dynamicText.indexOf("<FLD>", currSpot) + 5, dynamicText.indexOf("</FLD>", currSpot));
	    	 
	    	 // the chunk is a ';' separated list whose second token is the field id and third token is BASE or ANSWER
	    	 if (doneChunks.contains(textChunk) )
	    	 {
	    		 continue;
	    	 }
	    	 doneChunks.add(textChunk);
	    	 
	    	 StringTokenizer st = new StringTokenizer(textChunk, ";"); 
	    	 
	    	 // we must have at least the three tokens read below.
	    	 if (st.countTokens() < 3) 
	    	 { 
	    		 throw new Exception("Malformed dynamic text format"); 
    		 }
	    	 
	    	 // skip the first token.
	    	 st.nextToken();
	    	 // the next token is the field id.
	    	 String fieldId = st.nextToken();
	    	
	    	 // the third token names the source: BASE or ANSWER.
	    	 String form = st.nextToken();
	    	 
	    	 // now use the field ID to get the field value, and the row with that field id.
	    	 SimpleEntry textStuff = null;
	    	 if (form.equalsIgnoreCase("BASE"))
	    	 {
	    		 textStuff = baseEntry;
	    	 } else {
	    	
	    		 Profiler.start("SurveyPage#processNewDynamicTextFormat - Get ANSWER Variable");
	    		 if (form.equalsIgnoreCase("ANSWER"))
	    		 {
	    			 if (customerSurveyInstanceId == null || customerSurveyInstanceId.trim().length() == 0)
	    			 {
	    				 logger.error("{"  + templateName + "}: Customer Survey Instance ID was not supplied for new style dynamic text.");
	    				 throw new Exception("Customer Survey Instance ID was not supplied for new style dynamic text");
	    			 }
	    			
					// submissionAnswers was loaded above, as this dynamic text names an ANSWER
					// source (in any letter case).
					Answer answer = submissionAnswers.getAnswer(fieldId);
					
					if (answer != null)
					{
						textStuff = answer.toSimpleEntry();
						// An Answer's value is read from this fixed field id of its SimpleEntry. A
						// missing answer leaves textStuff null, and the tag is then blanked.
						fieldId = "700002832";
					}
	    		 } else {
	    			 logger.error("{"  + templateName + "}: Formatted dynamic text had neither 'BASE' nor 'ANSWER' specified.");
	    			 throw new Exception("Formatted dynamic text had neither 'BASE' nor 'ANSWER' specified");
	    		 }
	    		 Profiler.stop("SurveyPage#processNewDynamicTextFormat - Get ANSWER Variable");
	    	 }

	    	 // replace using fieldid, source form and the row that matches the field.
	    	 replaceDynamicTextDIV(fieldId, form, textStuff, dtEntry.getEntryFieldValue("179"));   		 
	     }
	 }	 

	/** This method returns the value of the lookup id for the lookup intermediate table.
	 * @param firstPage True if this is the first page of the survey. <br>
	 *  This is used to retrieve the value from Customer Survey or Next Page forms.
	 * @return lookupID
	 */
	public String retrieveLookupId(boolean firstPage, RemedyHandler remedyHandler, String requestId, String templateInstanceId) {
		Profiler.start("SurveyPage#retrieveLookupId");
		// On the first page the lookup id comes from the customer survey form; on later pages it
		// comes from the next-page form. Any failure or null gives "".
		String fromForm = "";
		if ( firstPage ) 			fromForm = "KS_SRV_CustomerSurvey_base";
		else 						fromForm = "KS_SRV_NextPage";
		String lookupId = "";
		try {
			lookupId = remedyHandler.getLookupId(fromForm, requestId);

		} catch (Exception e) {
			logger.debug("{" + templateName + "}: Unable to retrieve lookup id from " + fromForm);
		}

		// in the event of an error, or just if it cannot be found, we don't want to error out.
		// just populate it with empty string if e were to happen to return null for this value.
		if (lookupId == null)
		{
			lookupId = "";
		}

		Profiler.stop("SurveyPage#retrieveLookupId");

		return lookupId;
	}

	/** This method returns the value of the isPageNew field for the KS_SRV_NextPage form.
	 * @return isPageNew
	 */
	public String retrieveIsPageNew(RemedyHandler remedyHandler, String submissionId, String templateInstanceId) {
		Profiler.start("SurveyPage#retrieveIsPageNew");
		
		//The default value will be true unless a value is retrieved from the KS_SRV_NextPage form for the submissionID and pageID
		String isPageNew = "true";
		try {
			
			//Handle the condition where submissionId is null; isPageNew will be true
			if (submissionId == null)
			{
				isPageNew = "true";
				if (logger.isTraceEnabled()) {
					logger.trace("SurveyPage::retrieveIsPageNew - submissionId is null, page " + this.getPageInstanceID() + " isPageNew = " + isPageNew);
				}
			}else{
				isPageNew = remedyHandler.getIsPageNew(templateInstanceId, submissionId, this.getPageInstanceID());
				if (logger.isTraceEnabled()) {
					logger.trace("SurveyPage::retrieveIsPageNew - submissionId " + submissionId + " page " + this.getPageInstanceID() + " isPageNew = " + isPageNew);
				}
			
			}
		} catch (Exception e) {
			logger.debug("{" + templateInstanceId + "}: Unable to retrieve isPageNew");
		}

		// in the event of an error, or just if it cannot be found, we don't want to error out.
		// just populate it with "true" if null were returned for this value.
		if (isPageNew == null)
		{
			isPageNew = "true";
		}

		Profiler.stop("SurveyPage#retrieveIsPageNew");

		return isPageNew;
	}

	public void setSurveyInstanceID(String surveyInstanceID) {
		this.surveyInstanceID = surveyInstanceID;
	}
	
	public void setPageInstanceID(String pageInstanceID) {
		this.pageInstanceID = pageInstanceID;
	}

	public void setPageType(String pageType) {
		this.pageType = pageType;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	public void setStyleInfo(String styleInfo) {
		this.styleInfo = styleInfo;
	}

	public String getSurveyInstanceID() {
		return this.surveyInstanceID;
	}
	
	public String getPageInstanceID() {
		return this.pageInstanceID;
	}
	
	public void setPageHTML(String pageHTML) {
		this.pageHTML = pageHTML;
	}

	public void setCustomerSurveyRequestID(String customerSurveyRequestID) {
		this.customerSurveyRequestID = customerSurveyRequestID;
	}

	public void setClientLocale(java.util.Locale clientLocale)
	{
		this.clientLocale = clientLocale;
	}
	
	public void setSuccessMessage(String successMessage)
	{
		this.successMessage = successMessage;

	}
		
	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;

	}
	
	public void setLookupValueId(String lookupValueId)
	{
		this.lookupValueId = lookupValueId;
	}
	
	public void setTemplateName(String templateName)
	{
		SurveyPage.templateName = templateName;
	}

	public String getPageHTML() {
		return this.pageHTML;
	}
	
	public String getPageType() {
		return this.pageType;
	}
	
	public String getPageName() {
		return this.pageName;
	}	
	
	public String getCustomerSurveyRequestID() {
		return this.customerSurveyRequestID;
	}

	public java.util.Locale getClientLocale()
	{
		return this.clientLocale;
	}

	public String getSuccessMessage()
	{
		return this.successMessage;
	}
	
	public String getErrorMessage()
	{
		return this.errorMessage;
	}
	
	public String getLookupValueId() 
	{
		return this.lookupValueId;
	}
	
	public String getStyleInfo() 
	{
		return this.styleInfo;
	}
	
        public String getDisplayRedirectPage() 
        {
                return this.displayRedirectPage;
        }

        public void setDisplayRedirectPage(String displayRedirectPage)
        {
                this.displayRedirectPage = displayRedirectPage;
        }

}
