package com.kd.kineticSurvey.impl;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.kineticSurvey.servlets.UploadFile;
import com.kd.ksr.profiling.Profiler;
import com.kd.ksr.profiling.Recording;
import com.remedy.arsys.api.ARException;
import com.remedy.arsys.api.StatusInfo;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Responcible for saving the survey answer records for a submitted survey
 * as well as any uploaded files.
 */
public class AnswerCreator implements Runnable {
	private Logger logger = SurveyLogger.getLogger();
	private CustomerSurvey customerSurvey;
	private String sessionId;
	private String recordingId;
	private HelperContext helperContext;
	private Map<String,SimpleEntry> answersList;
	private String loggerID = "ANS-THREAD: ";
	private PostSubmitProcessor submitProcessor;
	
	public AnswerCreator(PostSubmitProcessor processor, Map<String,SimpleEntry> answersMap, 
			String sessionId, String recordingId) {
		
		// save the customer survey information
		this.submitProcessor = processor;
		
		this.customerSurvey = processor.getCustomerSurvey();
		this.answersList = answersMap;
		this.sessionId = sessionId;
		this.recordingId = recordingId;
		
		
		// setup the privileged helpers for the administrator
		try {
			// In CHANGEABLE mode the shared default context is used instead of the survey's own
			// handler context. If either lookup throws, helperContext stays null.
			if (RemedyHandler.SUBMITTER_MODE.equals("CHANGEABLE")) {
				this.helperContext = RemedyHandler.getDefaultHelperContext();
			}
			else {
				this.helperContext = customerSurvey.getRemedyHandler().getHelperContext();
			}
		}
		catch(Exception e)
		{
		}
	}
	
	public void run() {
		// start the profiler
		if (recordingId != null) {
			// Rejoin the caller's recording so this run's timings land in it. Unknown or inactive
			// recordings are ignored.
			Recording recording = Profiler.getRecording(recordingId);
			if (recording != null && recording.active()) {
				Profiler.setActiveRecording(Profiler.getRecording(recordingId));
			}
		}
		Profiler.start("Answer Submission");
		Profiler.setAttribute("Template Name", customerSurvey.getSurveyTemplateName());
		Profiler.setAttribute("Template Id", customerSurvey.getSurveyTemplateInstanceID());
		Profiler.setAttribute("Page Id", customerSurvey.getPageInstanceID());
		// submitAnswers catches its own failures, so the stop below is reached after an ordinary
		// error.
		submitAnswers();
		Profiler.stop("Answer Submission");
	}

	/**
	 * Order is answer records, then attachments, then the post-submit process. The post-submit
	 * process runs even after a failure; errors reach the user through the session's error
	 * message.
	 */
	private void submitAnswers() {
		Profiler.start("AnswerCreator#submitAnswers");
		// Holds the action of the last record tried, which is what the error log reports.
		String logAction = "create ";

		try {
			ArsHelper answerHelper = new ArsHelper(helperContext, "KS_SRV_SurveyAnswer");
			
			Profiler.start("AnswerCreator#submitAnswers - Answer Records");
			
			// create or update each Survey Answer record
			for (SimpleEntry answerEntry : answersList.values()) {
				
				Profiler.start("AnswerCreator#submitAnswers - Answer Record");
				
				//put the customer survey id inside the simple entry
				answerEntry.setEntryFieldValue("700001850", customerSurvey.getCustomerSurveyInstanceID());
				
				// Check whether we are updating or creating an answer record
				if (answerEntry.getEntryId() != null && answerEntry.getEntryId().length() > 0)
				{
					// Build a simple Entry for an update
					logAction = "update ";
					// An update sends only fields 700002832 and 700001832, plus status 7 when
					// present. The customer survey id set above and any other fields are not sent
					// again.
					SimpleEntry updateEntry = new SimpleEntry();
					updateEntry.setEntryItems(new Hashtable<String,Object>());
					updateEntry.setEntryId(answerEntry.getEntryId());
					updateEntry.setSchemaName(answerEntry.getSchemaName());
					
					updateEntry.setEntryFieldValue("700002832", answerEntry.getEntryFieldValue("700002832"));
					updateEntry.setEntryFieldValue("700001832", answerEntry.getEntryFieldValue("700001832"));
					
					// only set the status back if it was previously set
					if (answerEntry.getEntryItems().containsKey("7")) {
						updateEntry.setEntryFieldValue("7", answerEntry.getEntryFieldValue("7"));
					}

					answerEntry  = updateEntry;
				}
				else
				{
					logAction = "create ";
				}
				
				// The first failing record stops the loop, so later records and all attachments
				// are skipped.
				String answerId = answerHelper.doSetSimpleEntry(answerEntry, true);

				if (logger.isTraceEnabled()) logger.trace(loggerID + logAction + "answer record " + answerId);
				
				Profiler.stop("AnswerCreator#submitAnswers - Answer Record");
			}
			
			Profiler.stop("AnswerCreator#submitAnswers - Answer Records");
			
			// process the attachments
			submitAttachments();
		}
		catch (ARException are) {
			logger.error(loggerID + "Exception trying to " + logAction + "answers", are);
			String msg = "";
		
			// With no status entries the user gets an empty error message.
			if (are.getLastStatus().length > 0)
			{
				StatusInfo si = are.getLastStatus()[0];
				msg = "There was an error submitting answers.  Error details:  " + si.getMessageText() + ": " + si.getAppendedText() ;
			}
			
			customerSurvey.getCustomerSession().getUserContext().setErrorMessage(msg);
		}
		catch (Exception e) {
			logger.error(loggerID + "Exception trying to " + logAction + "answers", e);
			
			String msg = "There was an error submitting answers.  Please go back and try again. If the error persists, please contact your Administrator.";
			customerSurvey.getCustomerSession().getUserContext().setErrorMessage(msg);
		}
		
		// run the post submit process
		runPostAnswerSubmitProcess();
	
		Profiler.stop("AnswerCreator#submitAnswers");
	}

	/**
	 * Process and submit any attached files.
	 */
	private void submitAttachments()
		throws Exception {
		Profiler.start("AnswerCreator#submitAnswers - Attachments");
		// establish the instance of question(s) upload file(s)
		String csrv = UploadFile.stripCharacters(customerSurvey.getCustomerSessionInstanceID());
		// The upload directory is <context>/work/<customer session id with characters stripped>.
		File uploadedFiles = new File(RemedyHandler.FULL_PATH_TO_CONTEXT + File.separatorChar + "work" + File.separatorChar + csrv);
		if (!uploadedFiles.exists()) {
			// fall back to the directory named after the session id
			String sessionDir = UploadFile.stripCharacters(sessionId);
			uploadedFiles = new File(RemedyHandler.FULL_PATH_TO_CONTEXT + File.separatorChar + "work" + File.separatorChar + sessionDir);
		}
		if (uploadedFiles.exists()) {
			// save the file(s)
			if (logger.isDebugEnabled()) logger.debug(loggerID + "{" + customerSurvey.getSurveyTemplateName() + "}: has uploaded attachments.");
			// Each child directory is named after a question instance id and holds that question's
			// upload.
			File loadedFiles[] = uploadedFiles.listFiles();
			for (int i=0; i<loadedFiles.length; i++) {
				Profiler.start("AnswerCreator#submitAnswers - Attachment");
				// get the questionInstanceID based upon the file attachment directory name
				File qstnDir = loadedFiles[i]; 
				String questionInstanceID = qstnDir.getName();
				// obtain the attachment directory filename
				File attachments[] = qstnDir.listFiles();
				if (attachments != null && attachments.length != 0) {
					// get the survey instance id from the customer survey object
					String requestID = customerSurvey.getCustomerSurveyRequestID();
					String surveyInstanceID = customerSurvey.getRemedyHandler().getSurveyInstanceID(requestID);
					// get the survey_answer_instance_id from the customer survey object
					String answerInstanceID = customerSurvey.getRemedyHandler().getAnswerInstanceID(surveyInstanceID, questionInstanceID);
					// get the original uploaded filename
					String fileName = customerSurvey.getRemedyHandler().getAnswerValue(
							surveyInstanceID, questionInstanceID);
					if (answerInstanceID != null) {
						// Only the first file in each question directory is saved.
						customerSurvey.getRemedyHandler().createAttachmentEntry(surveyInstanceID, questionInstanceID, answerInstanceID, attachments[0].getAbsolutePath(), fileName);
						if (logger.isDebugEnabled()) logger.debug(loggerID + "{" + customerSurvey.getSurveyTemplateName() + "}: saved uploaded file [" + fileName + "].");
						// delete the directory if all has been saved up to this point in time
						UploadFile.deleteDirectory(loadedFiles[i]);
					} else {
						logger.info(loggerID + "{" + customerSurvey.getSurveyTemplateName() + "}: unable to read the Answer for SurveyID = " + surveyInstanceID + " questionID=" + loadedFiles[i].getName());
					}
				} else {
					logger.info(loggerID + "{" + customerSurvey.getSurveyTemplateName() + "}: no attachment files found to save for question.  Path: " + qstnDir.getAbsolutePath());
				}
				Profiler.stop("AnswerCreator#submitAnswers - Attachment");
			}
		}
		
		Profiler.stop("AnswerCreator#submitAnswers - Attachments");
	}
	
	/**
	 * Runs the post answer submit process. 
	 */
	private void runPostAnswerSubmitProcess() {
		Profiler.start("AnswerCreator#runPostAnswerSubmitProcess");
		try {
			// Failures here are logged only at debug level and never reach the user.
			submitProcessor.runPostAnswerSubmitProcess();
		}
		catch(Exception e) {
			if (logger.isDebugEnabled()) logger.debug(loggerID + "Exception trying to run the post submit process:" + e);
		}
		Profiler.stop("AnswerCreator#runPostAnswerSubmitProcess");
	}
	
}
