/*
 * Exports one survey template from an AR System server. It looks up the template record by
 * instance id and writes each configured form's matching records to an XML file in a fresh
 * directory. It adds an info text file with per-form record counts and, in the full run, zips that
 * directory. The qualification for each form gets its placeholders filled from values read off the
 * template record, so the template lookup must succeed before any form is exported. Forms listed
 * in the omit table are skipped.
 */
package com.kd.kineticSurvey.migration;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.arsXml.Ars2Xml;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.remedy.arsys.api.VerifyUserCriteria;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/**
 * Holds the connection context, the target template id and the values read from the template
 * record. Each export run overwrites those values, so one instance should not run two exports at
 * once.
 */
public class TemplateExport {
	
	/**
	 * Export paths are built by plain string concatenation, so a replacement value needs its own
	 * trailing separator.
	 */
	private String exportDirectory = "output/"; //default
	private String templateInstanceId;
	private HelperContext sourceContext;
	private String templateName = "";
	private String category = "";
	private String dataSet = "";
	private String categoryId = "";
	/**
	 * Lookups use Hashtable.contains, which tests values rather than keys, so a form name must be
	 * stored as a value to be skipped.
	 */
	private Hashtable omitFormList; //hashtable of forms to omit from export process.
	/**
	 * Set only at the end of a successful run(); it stays null before that and is not set by
	 * runLean().
	 */
	private String resultMessage;
	/**
	 * The pattern runs down to milliseconds, so two runs in the same second still get different
	 * directory names.
	 */
	private String simpleDateFormat = "yyyy_MM_dd__HHmmssS";
	private static Logger logger = SurveyLogger.getLogger();
	/**
	 * Prefix put on every debug message from this class so migration entries can be picked out of
	 * the shared survey log.
	 */
	private static String loggerID = "MIGN::";

	public TemplateExport() {}
	/**
	 * 
	 * @param sourceContext AR supported context
	 * @param surveyTemplateInstanceId The template instance id of the survey template to export
	 */
	public TemplateExport(HelperContext sourceContext, String surveyTemplateInstanceId){
		this.sourceContext = sourceContext;
		this.templateInstanceId = surveyTemplateInstanceId;
	}
	
	/**
	 * With no arguments it prompts on standard input for the connection and options. With any
	 * argument it skips the prompts and never sets a context, so run() then fails its login check.
	 * On any exception it prints the stack trace and exits with status 1.
	 */
	public static void main(String[] args){
		TemplateExport templateExport;
		try {
			templateExport = new TemplateExport();
			if (args == null || args.length == 0){
				BufferedReader stdin = 
					new BufferedReader(new InputStreamReader(System.in));		      
				templateExport.getUserInput(stdin);
			}
			templateExport.run();
			
		} catch (Exception e) {			
			e.printStackTrace();
			System.exit(1);
		}
		
		
	}
	/**
	 * Checks admin rights, confirms the template exists, exports each form to XML, writes the info
	 * file and zips the directory. It returns the zip file and leaves the count summary in
	 * resultMessage.
	 */
	public File run() throws Exception{ //throw exception back to caller
		// Runs first, so a missing context or a non-admin user fails before any query or directory
		// is created.
		verifyAdminUser();
		if (this.getTemplateInstanceId() == null || this.getTemplateInstanceId().trim().length() == 0){				
			throw new Exception("No template instance Id has been set to retrieve");
		} 
		//Ensure template exist for the given instance Id
		List templateEntries = new ArsHelper(sourceContext, MigrationConstants.SURVEY_TEMPLATE_FORM).doGetSimpleEntryList(
				handleSubstitutions(MigrationConstants.SURVEY_TEMPLATE_QUAL)); 
		// The template qualification was substituted while category, data set and category id
		// still held their initial empty strings or the values from an earlier run on this object.
		// Only the per-form qualifications below see this template's values.
		if(templateEntries == null || templateEntries.size() == 0){
			throw new Exception ("No template matched the id: "+this.getTemplateInstanceId());
		}
		// Only the first matching entry is used. The four fields set here feed handleSubstitutions
		// for every form in the loop.
		SimpleEntry templateEntry = (SimpleEntry)templateEntries.get(0);
		category = templateEntry.getEntryFieldValue(MigrationConstants.TEMPLATE_CATEGORY_FIELDID);
		dataSet = templateEntry.getEntryFieldValue(MigrationConstants.TEMPLATE_DATASET_FIELDID);
		templateName = templateEntry.getEntryFieldValue(MigrationConstants.TEMPLATE_NAME_FIELDID);
		categoryId = templateEntry.getEntryFieldValue(MigrationConstants.CATEGORY_ID_FIELDID);
		SimpleDateFormat sdf = new SimpleDateFormat(simpleDateFormat);
		String runDate = sdf.format(new Date());

		StringBuffer exportInfo = new StringBuffer();
		// For template name "Customer Survey #2" this is the export directory plus
		// "CustomerSurvey2_", the run stamp and a separator.
		String templateExportDir = getExportDirectory()+encodeTemplateName(templateName)+"_"+runDate+File.separatorChar;
		File zipDir = new File (templateExportDir);
		// Creates any missing parent directories. Its boolean result is not checked, so a failure
		// shows up only when the XML or info file is written.
		zipDir.mkdirs();
		
		
		exportInfo.append("ARSERVER EXPORTED FROM: "+sourceContext.getServerName()+"\n");
		exportInfo.append("TEMPLATE NAME: "+templateEntry.getEntryFieldValue(
				MigrationConstants.TEMPLATE_NAME_FIELDID)+"\n");
		exportInfo.append("TEMPLATE ID: "+templateInstanceId+"\n");
		// Logged before the file list header is appended, so the debug line carries only the
		// server, name and id.
		if (logger.isDebugEnabled()) logger.debug(loggerID+exportInfo.toString());
		exportInfo.append("EXPORTED FILES: (count) \n");
		//iterate through all sys forms and data into xml files
		LinkedList formsAndQuals = MigrationConstants.getFormsAndQuals();
		Iterator iterator= formsAndQuals.iterator();
		while(iterator.hasNext()){
			String[] formAndQual = (String[])iterator.next();
			String form = formAndQual[0];
			String qual = formAndQual[1];	
			qual = handleSubstitutions(qual);
			if (logger.isDebugEnabled()) logger.debug(loggerID+" Exporting: "+form+" with qualification: "+qual);
			
			// The skip is decided after the debug line, so omitted forms still appear in the debug
			// log but not in the count summary.
			if (getOmitFormList().contains(form)) continue;		//ignore forms in the omit list
			ArsHelper sourceHelper = new ArsHelper(sourceContext, form);
			List sourceRecords = sourceHelper.doGetSimpleEntryList(qual);
			exportInfo.append("-"+form+": ");
			// A null or empty result still adds a "0" line to the summary but writes no XML file
			// for that form.
			if (sourceRecords != null && sourceRecords.size() > 0){
				exportInfo.append(sourceRecords.size()+"\n");
				if (logger.isDebugEnabled()){
					logger.debug(loggerID+sourceRecords.size()+" records found for "+form);
					logger.debug(loggerID+" Creating XML file with mapping: "+
							ClassLoader.getSystemResource("com/kd/arsXml/ARXMLMapping.xml"));
				}
				// Each form gets its own file, named after the form, inside the run directory.
				Ars2Xml xmlHelper = new Ars2Xml(sourceContext, form, 
						templateExportDir+ form+".xml");
				xmlHelper.setExportDirectory(templateExportDir);

				xmlHelper.createXMLFile(sourceRecords);
				if (logger.isDebugEnabled()) logger.debug(loggerID+" XML File created for: "+form);
			}else{
				exportInfo.append("0"+"\n");
				if (logger.isDebugEnabled()) logger.debug(loggerID+" No records found to export for "+form);
			}
		}
		if (logger.isDebugEnabled()) logger.debug(loggerID+" Creating the export information text file");
		// Written after all forms so the info file can list every form's count; it ends up inside
		// the zip.
		createExportInfo(zipDir, exportInfo.toString());
		if (logger.isDebugEnabled()) logger.debug(loggerID+ " Zipping file: "+zipDir.getPath());
		// java.io.File drops the trailing separator from getPath(), so the zip is created beside
		// the directory, named after it with ".zip" appended.
		File zipFile = ZipDir.zipDir(zipDir.getPath()+".zip", zipDir.getPath());
		resultMessage = exportInfo.toString();
		return zipFile;
	}
	
	/**
	 * Creates an unzipped export of the survey template forms
	 * @return full path of the export directory created
	 * @throws Exception
	 */
	public String runLean() throws Exception{ //throw exception back to caller
		// Same lookup and export loop as run(), but without the admin check or zipping. The
		// directory is named by run stamp alone, with no template name, and its path is returned.
		if (this.getTemplateInstanceId() == null || this.getTemplateInstanceId().trim().length() == 0){				
			throw new Exception("No template instance Id has been set to retrieve");
		} 
		//Ensure template exist for the given instance Id
		List templateEntries = new ArsHelper(sourceContext, MigrationConstants.SURVEY_TEMPLATE_FORM).doGetSimpleEntryList(
				handleSubstitutions(MigrationConstants.SURVEY_TEMPLATE_QUAL)); 
		if(templateEntries == null || templateEntries.size() == 0){
			throw new Exception ("No template matched the id: "+this.getTemplateInstanceId());
		}
		SimpleEntry templateEntry = (SimpleEntry)templateEntries.get(0);
		category = templateEntry.getEntryFieldValue(MigrationConstants.TEMPLATE_CATEGORY_FIELDID);
		dataSet = templateEntry.getEntryFieldValue(MigrationConstants.TEMPLATE_DATASET_FIELDID);
		templateName = templateEntry.getEntryFieldValue(MigrationConstants.TEMPLATE_NAME_FIELDID);
		categoryId = templateEntry.getEntryFieldValue(MigrationConstants.CATEGORY_ID_FIELDID);
		SimpleDateFormat sdf = new SimpleDateFormat(simpleDateFormat);
		String runDate = sdf.format(new Date());

		StringBuffer exportInfo = new StringBuffer();
		String templateExportDir = getExportDirectory()+runDate+File.separatorChar;
		File outputDir = new File (templateExportDir);
		outputDir.mkdirs();
		
		
		exportInfo.append("ARSERVER EXPORTED FROM: "+sourceContext.getServerName()+"\n");
		exportInfo.append("TEMPLATE NAME: "+templateEntry.getEntryFieldValue(
				MigrationConstants.TEMPLATE_NAME_FIELDID)+"\n");
		exportInfo.append("TEMPLATE ID: "+templateInstanceId+"\n");
		if (logger.isDebugEnabled()) logger.debug(loggerID+exportInfo.toString());
		exportInfo.append("EXPORTED FILES: (count) \n");
		LinkedList formsAndQuals = MigrationConstants.getFormsAndQuals();
		Iterator iterator= formsAndQuals.iterator();
		while(iterator.hasNext()){
			String[] formAndQual = (String[])iterator.next();
			String form = formAndQual[0];
			String qual = formAndQual[1];	
			qual = handleSubstitutions(qual);
			if (logger.isDebugEnabled()) logger.debug(loggerID+" Exporting: "+form+" with qualification: "+qual);
			
			if (getOmitFormList().contains(form)) continue;		//ignore forms in the omit list
			ArsHelper sourceHelper = new ArsHelper(sourceContext, form);
			List sourceRecords = sourceHelper.doGetSimpleEntryList(qual);
			exportInfo.append("-"+form+": ");
			if (sourceRecords != null && sourceRecords.size() > 0){
				exportInfo.append(sourceRecords.size()+"\n");
				if (logger.isDebugEnabled()){
					logger.debug(loggerID+sourceRecords.size()+" records found for "+form);
					logger.debug(loggerID+" Creating XML file with mapping: "+
							ClassLoader.getSystemResource("com/kd/arsXml/ARXMLMapping.xml"));
				}
				Ars2Xml xmlHelper = new Ars2Xml(sourceContext, form, 
						templateExportDir+ form+".xml");
				xmlHelper.setExportDirectory(templateExportDir);
		
				xmlHelper.createXMLFile(sourceRecords);
				if (logger.isDebugEnabled()) logger.debug(loggerID+" XML File created for: "+form);
			}else{
				exportInfo.append("0"+"\n");
				if (logger.isDebugEnabled()) logger.debug(loggerID+" No records found to export for "+form);
			}
		}
		if (logger.isDebugEnabled()) logger.debug(loggerID+" Creating the export information text file");
		createExportInfo(outputDir, exportInfo.toString());
		// The path has no trailing separator because File normalizes it away.
		return outputDir.getPath();
		
	}
	
	/**
	 * Header lines come first, then the collected server, template and count lines, then an end
	 * marker. The file is overwritten if it already exists.
	 */
	private void createExportInfo(File exportDir, String exportInfo) throws Exception{
		File exportInfoFile = new File(exportDir, MigrationConstants.EXPORT_INFO);
		
			  BufferedWriter out = new BufferedWriter(new FileWriter(exportInfoFile));
			  		out.write("KINETIC SURVEY EXPORT"+"\n");
			  		out.write("KINETIC SURVEY VERSION: "+MigrationConstants.KINETICSURVEY_VERSION+"\n");
			  		out.write("EXPORTER VERSION: "+MigrationConstants.MIGRATION_VERSION+"\n");
			  		out.write("EXPORTED ON: "+new SimpleDateFormat(MigrationConstants.DATE_FORMAT).format(new Date())+"\n");
			  		out.write(exportInfo);
			  		out.write("--END--");
			    out.close();
	}
	
	/**
	 * Prompts for server, credentials, template id and three include options, and logs in before
	 * asking for the template id. The context is stored only once every prompt has been answered.
	 */
	public void getUserInput(BufferedReader stdin) throws Exception{
		
			System.out.println("*******************************");
			System.out.println("--KINETIC SURVEY EXPORT TOOL---");
					
			String sourcePort = "";
			System.out.print("SOURCE ARS Server(append :Port, if needed):");
			String sourceServer = stdin.readLine();
			// Splits at the first colon: "arhost:2020" gives server "arhost" and port text "2020".
			// A non-numeric port makes Integer.parseInt throw.
			if (sourceServer.indexOf(":")!=-1){
				sourcePort = sourceServer.substring(sourceServer.indexOf(":")+1);
				sourceServer = sourceServer.substring(0,sourceServer.indexOf(":"));
			}
			System.out.print("SOURCE Username:");
			String user = stdin.readLine();
			System.out.print("SOURCE Pwd:");
			String pwd = stdin.readLine();	
			if (pwd == null) pwd ="";
			//port 0 when no port was given
			int port = sourcePort.trim().length() == 0 ? 0 : Integer.parseInt(sourcePort.trim());
			HelperContext thisContext = new HelperContext(user, pwd, 
					sourceServer, port, 0);
			// A client type is set only when impersonation is turned off.
			if (!RemedyHandler.API_IMPERSONATE_USER) 
				thisContext.setClientType(RemedyHandler.DEFAULT_CLIENT_TYPE);
			// Login happens right away, so bad credentials fail here before the remaining
			// questions are asked.
			thisContext.login();
		
			System.out.print("Survey Template Instance ID:");
			templateInstanceId = stdin.readLine();
			
			System.out.print("Include Message Templates (Y/N)");
			String includeMsg = stdin.readLine();
			// Only "N" or "No" in any case omits the form; any other answer, including an empty
			// line, keeps it. The form name is stored as both key and value so the contains check
			// in the export loop finds it.
			if (includeMsg.equalsIgnoreCase("N") || includeMsg.equalsIgnoreCase("No")){
				getOmitFormList().put(MigrationConstants.MESSAGE_TEMPLATE_FORM, MigrationConstants.MESSAGE_TEMPLATE_FORM);
			}
			System.out.print("Include Category/Service Catalog (Y/N)");
			String includeCat = stdin.readLine();
			if (includeCat.equalsIgnoreCase("N") || includeCat.equalsIgnoreCase("No")){
				getOmitFormList().put(MigrationConstants.CATEGORY_FORM, MigrationConstants.CATEGORY_FORM);
			}
			
			System.out.print("Include Data Set (Y/N)");
			String includeDS = stdin.readLine();
			if (includeDS.equalsIgnoreCase("N") || includeDS.equalsIgnoreCase("No")){
				getOmitFormList().put(MigrationConstants.DATA_SET_FORM, MigrationConstants.DATA_SET_FORM);
			}
			// Set last, so a failure in any earlier prompt leaves the previous context in place.
			setSourceContext(thisContext);
		
	}
	
	/**
	 * Each placeholder is matched with replaceAll, so the constants are read as regular
	 * expressions. Each value has its double quotes doubled for the qualification's double-quoted
	 * literal and is then quoted as a literal replacement, so a '$' or '\' in a category, data set
	 * or id value stays as it is.
	 */
	private String handleSubstitutions(String qualification){
		qualification = qualification.replaceAll(MigrationConstants.CATEGORY_NAME, qualificationReplacement(category));		
		qualification = qualification.replaceAll(MigrationConstants.TEMPLATE_ID, qualificationReplacement(templateInstanceId));
		qualification = qualification.replaceAll(MigrationConstants.DATA_SET_NAME, qualificationReplacement(dataSet));		
		qualification = qualification.replaceAll(MigrationConstants.CATEGORY_ID, qualificationReplacement(categoryId));		
		return qualification;
	}
	
	/**
	 * Example: the value Q"1 becomes Q""1, and a value such as $5 is kept literally instead of
	 * being read as a group reference.
	 */
	private static String qualificationReplacement(String value){
		return value == null ? null : Matcher.quoteReplacement(value.replace("\"", "\"\""));
	}
	/**
	 * Asks the server only for the admin flag of the user in the source context.
	 */
	private void verifyAdminUser()throws Exception{
		if (this.getSourceContext()==null){ //if the calling class has not set the source context
							throw new Exception ("User login information has not been set");
		}
		//check to see if this user is the administrator
		VerifyUserCriteria vuc = new VerifyUserCriteria();
		vuc.setPropertiesToRetrieve(VerifyUserCriteria.ADMIN_FLAG);
		HelperContext hc = this.getSourceContext();
		hc.verifyUser(hc.getContext(), vuc);
		// Any non-admin user stops the export with an exception that the caller receives.
		if (!vuc.isAdmin()){
			throw new Exception ("User must be an administrator to export a template");
		}

	}
	public void setSourceContext(HelperContext sourceContext) {
		this.sourceContext = sourceContext;
	}
	public HelperContext getSourceContext() {
		return sourceContext;
	}
	
	public void setTemplateInstanceId(String templateId) {
		this.templateInstanceId = templateId;
	}
	public String getTemplateInstanceId() {
		return templateInstanceId;
	}
	/**
	 * override the default of using the "output/" directory path
	 * @param exportDirectory
	 */
	public void setExportDirectory(String exportDirectory) {
		this.exportDirectory = exportDirectory;
	}
	/**
	 * @param omitFormList The omitFormList to set.
	 */
	public void setOmitFormList(Hashtable omitFormList) {
		this.omitFormList = omitFormList;
	}
	/**
	 * @return Returns the exportDirectory.
	 */
	public String getExportDirectory() {
		return exportDirectory;
	}
	/**
	 * Notes the forms that are not to be included into the XML files
	 * @return Returns the hashTable(string, form) omit form list.
	 */
	public Hashtable getOmitFormList() {
		// Created on first access, so callers and the export loop never see null even when no list
		// was set.
		if (omitFormList == null){
			omitFormList = new Hashtable();
		}
		
		return omitFormList;
	}

	/**
	 * @return the resultMessage
	 */
	public String getResultMessage() {
		return resultMessage;
	}
	
	/**
	 * Spaces and then every other non-alphanumeric character are removed, so the name is safe in a
	 * directory path. For example, "Customer Survey #2" becomes "CustomerSurvey2".
	 */
	private String encodeTemplateName(String templateName) throws Exception{
		templateName = templateName.replaceAll(" ","");
		templateName = templateName.replaceAll("[^a-zA-Z0-9]","");
		if (templateName.length()>15)
			return templateName.substring(0,14);
		else
			return templateName;
	}
}
