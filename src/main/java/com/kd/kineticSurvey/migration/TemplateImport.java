package com.kd.kineticSurvey.migration;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.arsXml.ArsXmlDocument;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.kineticSurvey.migration.report.Diff;
import com.kd.kineticSurvey.migration.report.TemplateImportReport;
import com.kd.kineticSurvey.servlets.UploadFile;
import com.remedy.arsys.api.ARException;
import com.remedy.arsys.api.Entry;
import com.remedy.arsys.api.EntryItem;
import com.remedy.arsys.api.FieldID;
import com.remedy.arsys.api.SchemaKey;
import com.remedy.arsys.api.Value;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/**
 * Driver to import all forms for a given template.
 * To run from command line, run as Java Application providing server name, ars user name, password, and 
 * zip file to unarchive and import forms from.
 */

public class TemplateImport
{
    private String category;
    private String dataSet;
    private String templateInstanceId;
    private String categoryId;
    private HelperContext destContext;
    private String pathToZip;
    private String resultMessage;
    private static Logger logger = SurveyLogger.getLogger();
    private static String loggerID = "MIGN::";
    private String overwriteConfirm = "";
    private boolean resetCreateDate = false;

    public TemplateImport()
    {
        super();
    }

    /**
     * Create an importer for the given destination context and path of the zip file
     * containing forms to import.
     * @param destContext
     * @param pathToZip
     */
    public TemplateImport(HelperContext destContext,
			  String pathToZip)
    {
	// With an empty overwriteConfirm, run() returns a diff report instead of importing when the
	// template is already visible to the user.
	this(destContext, pathToZip, "", false);
    }
    /**
     * Create an importer for the given destination context and path of the zip file
     * containing forms to import.
     * @param destContext
     * @param pathToZip
     * @param overwriteConfirm, signals that the user is intentionally trying to overwrite a pre-existing framework.
     */
    public TemplateImport(HelperContext destContext,
			  String pathToZip,
			  String overwriteConfirm)
    {
	this(destContext, pathToZip, overwriteConfirm, false);
    }

    /**
     * Create an importer for the given destination context and path of the zip file
     * containing forms to import.
     * @param destContext
     * @param pathToZip
     * @param overwriteConfirm, signals that the user is intentionally trying to overwrite a pre-existing framework.
     * @param resetCreateDate
     */
    public TemplateImport(HelperContext destContext,
			  String pathToZip,
			  String overwriteConfirm,
			  boolean resetCreateDate)
    {
        this.destContext = destContext;
	this.pathToZip = pathToZip;
	this.overwriteConfirm = overwriteConfirm;
	this.resetCreateDate = resetCreateDate;
    }


    /**
    * A method to run the importer from a Java Application
    * @param args[]
    */

    public static void main(String[] args)
    {
	try
	{
	    // The no-argument constructor leaves the context and path null, and getUserInput must fill
	    // them before run() is called.
	    TemplateImport templateImport = new TemplateImport();
	    BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
	    templateImport.getUserInput(stdin);
	    // No web application loads the default user here: the typed-in login stands for it in
	    // the template name check (runLogic).
	    RemedyHandler.setDefaultHelperContext(templateImport.getDestContext());
	    System.out.println("PROCESSING TEMPLATE FILES...");

	    String message = templateImport.run();
	    System.out.print(message);
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	    System.exit(1);
	}
    }


    /**
     * Build the differences between the exported records and the destination records for each form.
     * @param importFile
     */
    private List<Diff> getFormDifferences(File importFile)
    throws Exception
    {
	List<Diff> differences = new Vector<Diff>();
	LinkedList formsAndQuals = MigrationConstants.getFormsAndQuals();
	Iterator iterator = formsAndQuals.iterator();
	while(iterator.hasNext())
	{
	    String[] formAndQual = (String[]) iterator.next();
	    String form = formAndQual[0];
	    String qual = formAndQual[1];
	    // The diff class name is built from the third entry of each form definition and loaded by
	    // reflection from the report subpackage. It must have a public no-argument constructor and
	    // implement Diff.
	    String diffClass = this.getClass().getPackage().getName() + ".report." + formAndQual[2];
	    
	    //make substitutions for template values.
	    qual = handleSubstitutions(qual);
	    
	    if (logger.isDebugEnabled())
	    {
	    	logger.debug(loggerID + " HANDLING: " + form);
	    }
	    File xmlDocFile = new File(importFile.getAbsolutePath() + File.separatorChar + form + ".xml");
	    
	    List<SimpleEntry> thisSimpleEntries = new Vector<SimpleEntry>();
	    //if we have records from the export, lets build/get the update records to
	    //process the changes in remedy
	    if (xmlDocFile.exists())
	    {
		ArsXmlDocument xmlDoc = new ArsXmlDocument();
	       xmlDoc.setParentDirectory(importFile.getAbsolutePath());

	       List<Entry> list = xmlDoc.unMarshall(importFile.getAbsolutePath() + File.separatorChar + form + ".xml");
               Entry[] entries = list.toArray(new Entry[list.size()]);
               ArsHelper tmpHelper = new ArsHelper(getDestContext(), form);
               thisSimpleEntries = (List<SimpleEntry>) tmpHelper.transformToSimpleEntries(entries);
	    }
	    //if we imported anything at all for this particular form, get information to process
	    if (thisSimpleEntries != null && thisSimpleEntries.size() > 0)
	    {
	       ArsHelper destHelper = new ArsHelper(getDestContext(), form);
               // Destination records are limited to those matching the substituted qualification,
               // so the comparison and any deletes stay within this template's scope.
               List destRecords = destHelper.doGetSimpleEntryList(qual);

               FormComparison fc = new FormComparison(thisSimpleEntries, destRecords, 
        	       MigrationConstants.KS_KEY_FIELD_ID);
               fc.buildUpdatedRecords();

               Diff fd = (Diff) Class.forName(diffClass).newInstance();
               fd.setup(form, fc);
               differences.add(fd);
	    }
	}
	return differences;
    }
    
    /**
     * A method for driving the running of a diff report
     * @param importFiles
     */
    private String generateDiffReport(File importFiles, List<Diff> formDiffs)
    {
	
	StringBuilder reportStr = new StringBuilder();
	TemplateImportReport report = new TemplateImportReport();
	report.runReport(reportStr, importFiles, formDiffs);
	return reportStr.toString();
    }

    /**
     * A method to run the full import or diff report from the zip file.
     * @return String
     */

    public String run()
    throws Exception
    {
	String zipFilePath = getPathToZip();

	File file = new File(zipFilePath);
	// The check only requires ".zip" to appear somewhere in the path, not that it is the
	// extension, and the file must exist.
	if (file.exists() && zipFilePath.indexOf(".zip") != -1)
	{
	    if (logger.isDebugEnabled())
            {
                logger.debug(loggerID + " File and user are valid.  Now unzipping file: " + zipFilePath);
            }
	    File importFiles = unzipDir(zipFilePath);
	    
	    return runLogic(importFiles);
	}
	else
	{
	    throw new Exception("Zip file invalid.  Either the file was not found or it is not a valid zip file.");
	}
    }

    /**
     * A lean method to run the full import without the need to unzip/retrieve files from a zip file.
     * The path must be a directory holding the exported xml output.
     * @return String
     */
    public String runLean()
    throws Exception
    {
	// The path is used as-is, as an already extracted directory, and is not unzipped.
	String xmlFilePath = getPathToZip();
	File importFiles = new File(xmlFilePath);
	
	if (! importFiles.isDirectory())
	{
	    throw new Exception("Path for import is invalid: " + xmlFilePath);
	}
	if (logger.isDebugEnabled())
        {
            logger.debug(loggerID + " Path is valid:" + xmlFilePath);
        }
	
	return runLogic(importFiles);
    }
    
    /**
     * @param importFiles
     */
    private String runLogic(File importFiles)
    throws Exception
    {
	ArsXmlDocument xmlTemplateDoc = new ArsXmlDocument();
	List<Entry> templateEntry = xmlTemplateDoc.unMarshall(importFiles.getAbsolutePath() +
	    					   File.separatorChar +
	    					   MigrationConstants.SURVEY_TEMPLATE_FORM +".xml");
	
        Entry[] tmpEntries = templateEntry.toArray(new Entry[templateEntry.size()]);
        if (tmpEntries.length == 0)
	{
	    throw new Exception("Cannot find a valid template.  Looking for: " + importFiles.getAbsolutePath() +
	    		File.separatorChar + MigrationConstants.SURVEY_TEMPLATE_FORM +".xml");
	}
	if (logger.isDebugEnabled())
        {
            logger.debug(loggerID + " Checking template xml file (KS_SRV_SurveyTemplate).");
        }
	
        ArsHelper helper = new ArsHelper(destContext, MigrationConstants.SURVEY_TEMPLATE_FORM);
	List<SimpleEntry> simpleEntries = (List<SimpleEntry>) helper.transformToSimpleEntries(tmpEntries);
	// Only the first record of the template file is used, and the file must hold at least one
	// record or the check above throws. These four values feed the placeholder substitutions, so
	// they must be set before any handleSubstitutions call.
	SimpleEntry template = simpleEntries.get(0);
	templateInstanceId = template.getEntryFieldValue(MigrationConstants.KS_KEY_FIELD_ID);
	category = template.getEntryFieldValue(MigrationConstants.TEMPLATE_CATEGORY_FIELDID);
	dataSet = template.getEntryFieldValue(MigrationConstants.TEMPLATE_DATASET_FIELDID);
	categoryId = template.getEntryFieldValue(MigrationConstants.CATEGORY_ID_FIELDID);
	
	ArsHelper defaultHelper = new ArsHelper(
		RemedyHandler.getDefaultHelperContext(),
		MigrationConstants.SURVEY_TEMPLATE_FORM);
	// The name check runs against the default context rather than the importing user's. This way a
	// clash with a template the user cannot see still stops the import.
	checkForTemplateName(template, defaultHelper);
	

	//check for the presence of the templateID to see if we're creating or updating the template
	if (overwriteConfirm.equals(""))
	{
	    boolean exists = checkForTemplateId(template, helper);

	    if (exists)
	    {
		List<Diff> formDiffs = getFormDifferences(importFiles);
		String diffReport = generateDiffReport(importFiles, formDiffs);
		//the unzipped files are not needed any more: a confirmed import unzips the zip again
		deleteUnzippedFiles(importFiles);
		return diffReport;
	    }
	}
	//the template exists in the system but isn't visible to this user => error out
	if (overwriteConfirm.equals("") && checkForTemplateId(template, defaultHelper))
	{
	    String msg =  "This template already exists in the system, but you do not have access to it.";
	    msg = msg + " Please contact a Remedy administrator for help.";
	    throw new Exception(msg);
	}

	StringBuffer resultMsgBuffer = new StringBuffer();
	StringBuffer exceptionMsgBuffer = new StringBuffer();
	resultMsgBuffer.append("IMPORT TEMPLATE NAME: " + template.getEntryFieldValue(MigrationConstants.TEMPLATE_NAME_FIELDID) +"\n");
	LinkedList formsAndQuals = MigrationConstants.getFormsAndQuals();

	Iterator iterator = formsAndQuals.iterator();
	while(iterator.hasNext())
	{
	    String[] formAndQual = (String[]) iterator.next();
	    String form = formAndQual[0];
	    String qual = formAndQual[1];
	    //make substitutions for template values.
	    qual = handleSubstitutions(qual);
	    if (logger.isDebugEnabled())
	    {
	    	logger.debug(loggerID + " HANDLING: " + form);
	    }
	    File xmlDocFile = new File(importFiles.getAbsolutePath() + File.separatorChar + form + ".xml");

	    List<SimpleEntry> thisSimpleEntries = new Vector<SimpleEntry>();
	    //if we have records from the export, lets build/get the update records to
	    //process the changes in remedy
	    if (xmlDocFile.exists())
	    {
		ArsXmlDocument xmlDoc = new ArsXmlDocument();
	       xmlDoc.setParentDirectory(importFiles.getAbsolutePath());

	       List<Entry> list = xmlDoc.unMarshall(importFiles.getAbsolutePath() + File.separatorChar + form + ".xml");
               Entry[] entries = list.toArray(new Entry[list.size()]);
               ArsHelper tmpHelper = new ArsHelper(getDestContext(), form);
               thisSimpleEntries = (List<SimpleEntry>) tmpHelper.transformToSimpleEntries(entries);
	    }
	    //if we imported anything at all for this particular form, get information to process
	    if (thisSimpleEntries != null && thisSimpleEntries.size() > 0)
	    {
               ArsHelper destHelper = new ArsHelper(getDestContext(), form);
               List destRecords = destHelper.doGetSimpleEntryList(qual);

               FormComparison fc = new FormComparison(thisSimpleEntries, destRecords, MigrationConstants.KS_KEY_FIELD_ID);
               UpdatedRecords records = fc.buildUpdatedRecords();
               String message = "";
               try
               {
        	   message = processUpdate(destHelper, records);
        	   resultMsgBuffer.append(" -").append(form).append(": ").append(thisSimpleEntries.size()).append("\n");
               }
               catch (ARException processErr)
               {
        	   if (MigrationConstants.getOptionalForms().contains(form))
        	   {
        	       if (logger.isDebugEnabled())
        	       {
        		   logger.debug(loggerID + " Non-fatal exception encountered while importing form: " + form);
        		   logger.debug(loggerID + ".  Actual exception: " + processErr.toString());
        	       }
        	       exceptionMsgBuffer.append(" -").append(form).append(": ").append(thisSimpleEntries.size()).append("\n");
        	       continue;
        	   }
        	   else
        	   {
        		   //re-throw exception:
        		   throw new Exception(processErr);
        	   }
               }
               catch (Exception e)
               {
                   // Non-AR exceptions are always propagated unchanged.
                   throw e;
               }
	    }
	}

	//After all records have been imported, do post import processing
	processComplete();

	if (logger.isDebugEnabled())
	{
	    logger.debug(loggerID + " Deleting imported files: " + importFiles.getParentFile().getName());
	}
	//delete the unzipped files when finished
	deleteUnzippedFiles(importFiles);

	return createImportMessage(resultMsgBuffer.toString()) +
		createExceptionMessage(exceptionMsgBuffer.toString());

    }
    /**
     * Deletes the files unzipped into the tmp dir, and the tmp dir once it is empty; a lean run's
     * directory (the path given) is the caller's and stays.
     * @param importFiles
     */
    private void deleteUnzippedFiles(File importFiles)
    throws Exception
    {
	if (!importFiles.equals(new File(getPathToZip())))
	{
	    UploadFile.deleteDirectory(importFiles);
	    importFiles.getParentFile().delete();
	}
    }

    /**
     * @param destHelper
     * @param records
     * @throws Exception
     */
    private String processUpdate(ArsHelper destHelper, UpdatedRecords records)
    throws Exception
    {
	if (logger.isDebugEnabled())
	{
	    logger.debug(loggerID + " Comparing source and destination records for " + destHelper.getSchemaName());
	}

	Entry[] recordsToCreate = destHelper.transformToArsEntryArray(records.getRecordsToCreate(), destHelper.getContext());
	Entry[] recordsToUpdate = destHelper.transformToArsEntryArray(records.getUpdatedRecords(), destHelper.getContext());

	Entry[] arsUpdates = new Entry[recordsToUpdate.length + recordsToCreate.length];
	// New records are copied in first, then updates, so arsUpdates holds every create before any
	// update, in the order the comparison returned them.
	System.arraycopy(recordsToCreate, 0, arsUpdates, 0, recordsToCreate.length);
	System.arraycopy(recordsToUpdate, 0, arsUpdates, recordsToCreate.length, recordsToUpdate.length);

	for (int i = 0; i < arsUpdates.length; i++)
	{
	   EntryItem[] items = arsUpdates[i].getEntryItems();
	   for (int j = 0; j < items.length; j++)
	   {
	       long itemID = (items[j].getFieldID()).getValue();
	       if (itemID == 1 || itemID == 5 || itemID == 6 || (itemID == 3 && resetCreateDate))
	       {
	           if (items[j].getValue() != null && items[j].getValue().toString().trim().length() != 0)
	           {
	    	       if (itemID == 3 || itemID == 5 || itemID == 6)
	    	       {
	    		   //don't overwrite these items.
	    		   items[j] = null;
	    	       }
	           }
	           else
	           {
	    	       items[j] = null;
	    	       if (itemID == 3 && resetCreateDate)
	    	       {
	    		   items[j] = null;
	    	       }
	           }
	       }
	   }
	   int mergeType;
	   if (arsUpdates[i].getEntryID() == null)
	   {
	       mergeType = 2;
	   }
	   else
	   {
	       mergeType = 3;
	   }
	   mergeType += 3072;
	   // Entries with no entry ID get merge type 2 and entries with one get 3, and both get 3072
	   // added, so the values passed are 3074 and 3075.
	   arsUpdates[i].merge(new SchemaKey(destHelper.getSchemaName()), mergeType);
	}

	//delete
	Entry[] arsDeletes = destHelper.transformToArsEntryArray(records.getRecordsToDelete(), destHelper.getContext());
	for(int i = 0; i < arsDeletes.length; i++)
	{
	    //If admin we can actually remove the entry
	    if (destContext.isAdminUser())
	    {
		arsDeletes[i].remove();
	    }
	    else
	    {
		//otherwise set the status to 'Delete' and use store
		EntryItem[] entryItems = arsDeletes[i].getEntryItems();
		for (int j = 0; j < entryItems.length; j++)
		{
		    if (entryItems[j].getFieldID().getValue() == FieldID.AR_CORE_STATUS.getValue())
		    {
			entryItems[j].setValue(entryItems[j].getFieldID(), new Value("Delete"));
		    }
		}
		// The modified items are written back before store() so that the status change is part of
		// what gets saved.
		arsDeletes[i].setEntryItems(entryItems);
		arsDeletes[i].store();
	    }
	}
	String message = destHelper.getSchemaName() +
		" records successfully migrated to " + destHelper.getContext().getServer();
	if (logger.isDebugEnabled())
	{
	    logger.debug(loggerID + message);
	}
	return message;
    }

    /**
     * Extra processing after all imports are completed: sets _Action1 on the imported
     * template record to signal that the import process is complete.
     */
    private void processComplete()
    {
	String entryId = "";
	try
	{
	    String form = MigrationConstants.SURVEY_TEMPLATE_FORM;
	    String qual = handleSubstitutions(MigrationConstants.SURVEY_TEMPLATE_QUAL);
	    if (logger.isDebugEnabled())
	    {
		    logger.debug(loggerID + " Getting template from form " + form + " with qualification " + qual);
	    }
	    ArsHelper helper = new ArsHelper(getDestContext(), form);
	    List entries = helper.doGetSimpleEntryList(qual);
	    if (logger.isDebugEnabled())
	    {
		logger.debug(loggerID + " Retrieved " + entries.size() + " entries.");
	    }
	    //we should get our survey template record back (only 1 record)
	    SimpleEntry template = (SimpleEntry) entries.toArray()[0];
	    template.setEntryFieldValue(MigrationConstants.TEMPLATE_ACTION_ONE_FIELDID, "COMPLETE_IMPORT");
	    //save the object
	    entryId = helper.doSetSimpleEntry(template, true);
	    if (logger.isDebugEnabled())
	    {
		logger.debug(loggerID + " set _Action1 on record " + entryId + " to signal import process is complete.");
	    }
	}
	catch (Exception e)
	{
	    if (logger.isDebugEnabled())
	    {
		logger.debug(loggerID + " Exception caught trying to complete the import process. "
			+ e.toString());
	    }
	    //swallow any exceptions
	}
    }
    /**
     * Grab the required values from the user to run the import
     * @param stdin
     */

    private void getUserInput(BufferedReader stdin)
    throws Exception
    {
	System.out.println("*******************************");
	System.out.println("--KINETIC SURVEY/REQUEST IMPORT TOOL---");

    	String destPort = "";
	System.out.print("DESTINATION ARS Server(append :Port, if needed):");
	String destServer = stdin.readLine();
	// "host:port" is split at the first colon. With no port the value is 0, and a non-numeric port
	// throws NumberFormatException.
	if (destServer.indexOf(":") != -1)
	{
	    destPort = destServer.substring(destServer.indexOf(":")+1);
	    destServer = destServer.substring(0, destServer.indexOf(":"));
	}
	System.out.print("DESTINATION Username:");
	String user = stdin.readLine();
	System.out.print("DESTINATION Pwd:");
	String pwd = stdin.readLine();
	// readLine returns null at end of input, so the password falls back to an empty string. Server
	// and user are not guarded this way.
	if (pwd == null)
	{
	   pwd = "";
	}
	//no port given: use 0
	int port = destPort.trim().length() == 0 ? 0 : Integer.parseInt(destPort.trim());
	HelperContext thisContext = new HelperContext(user, pwd, destServer, port, 0);
	//set client type (if not impersonating)
	if(!RemedyHandler.API_IMPERSONATE_USER)
	{
	    thisContext.setClientType(RemedyHandler.DEFAULT_CLIENT_TYPE);
	}
	thisContext.login();
	
	System.out.print("Template Zip to Import:");
	String outputDir = stdin.readLine();
	setPathToZip(outputDir);
	setDestContext(thisContext);
    }


    /**
     * Unzip the contents of the zip file for parsing
     * @param zipFilePath
     */
    private File unzipDir(String zipFilePath)
    {
	File zipFile = new File(zipFilePath);
	String fileName = zipFile.getName();

	//we don't want to clutter up the dir where the user loaded the zip, so we'll create a temp dir
	File extractTmpDir = new File(zipFile.getParentFile().getParent() + File.separatorChar + "tmp");
	extractTmpDir.mkdir();

	// replaceAll takes a regex here, so the '.' in ".zip" matches any character. For example,
	// "a.zip" becomes "a".
	File extractDir = new File(extractTmpDir, fileName.replaceAll(".zip",""));
	extractDir.mkdir();

	UnzipDir.unzipDir(zipFilePath, extractDir.getAbsolutePath());
	return extractDir;
    }

    /**
     * Replace the template placeholders in a qualification with the imported template's values.
     * @param qualification
     */
    private String handleSubstitutions(String qualification)
    {
	// Each placeholder is replaced through a regex, so the value is first escaped for the
	// qualification's double-quoted literal and then quoted as a literal replacement. Otherwise
	// '$' or '\' in a category or data set name would be treated as a group reference.
	qualification = qualification.replaceAll(MigrationConstants.CATEGORY_NAME, qualificationReplacement(category));
	qualification = qualification.replaceAll(MigrationConstants.TEMPLATE_ID, qualificationReplacement(templateInstanceId));
	qualification = qualification.replaceAll(MigrationConstants.DATA_SET_NAME, qualificationReplacement(dataSet));
	qualification = qualification.replaceAll(MigrationConstants.CATEGORY_ID, qualificationReplacement(categoryId));

	return qualification;
    }

    /**
     * Escape a value for use inside a double-quoted qualification string literal.
     * @param value
     */
    private static String escapeQualificationValue(String value)
    {
	// Doubling a double quote keeps the value inside the double-quoted literal. For example, 'a"b'
	// becomes 'a""b'. A null value stays null.
	return value == null ? null : value.replace("\"", "\"\"");
    }

    /**
     * Build a literal regex replacement for a value placed in a qualification.
     * @param value
     */
    private static String qualificationReplacement(String value)
    {
	// The order matters: quote doubling comes first and Matcher.quoteReplacement second, so the
	// backslashes it adds are not themselves altered.
	return value == null ? null : Matcher.quoteReplacement(escapeQualificationValue(value));
    }

    /**
     * @param message
     */
    private String createImportMessage(String message)
    {
	StringBuffer fullMessage = new StringBuffer();
	fullMessage.append("KINETIC SURVEY/REQUEST IMPORT\n");
	fullMessage.append("KINETIC SURVEY/REQUEST VERSION: " + MigrationConstants.KINETICSURVEY_VERSION +"\n");
	fullMessage.append("IMPORTER VERSION: " + MigrationConstants.MIGRATION_VERSION +"\n");
	fullMessage.append("IMPORTED ON: " + new SimpleDateFormat(MigrationConstants.DATE_FORMAT).format(new java.util.Date()) +"\n");
	fullMessage.append("IMPORTED FILES: (count) \n");
	fullMessage.append(message);

	return fullMessage.toString();
    }
    /**
     * a few entries from some of the different records have run into unique
     * index errors.  Log a message that this happened so that we can quickly
     * catch this when we review the import report.
     * @param msg
     * @return string containing exception message information
     */
    private String createExceptionMessage(String msg)
    {
        StringBuffer fullMsg = new StringBuffer();
        // An empty summary yields an empty string, so no HTML block is appended to the report.
        if (msg.length() > 0)
        {
			fullMsg.append("\n");
			fullMsg.append("<div class=\"uniqueIdMsg\">\n");
			fullMsg.append("<div class=\"uniqueIdMsgHeader\">");
			fullMsg.append("There were some forms that contained records with unique index errors.  " +
					"These records were skipped by the import process, and may require manual attention:\n");
			fullMsg.append("</div>\n");
			fullMsg.append(msg);
			fullMsg.append("</div>\n");
        }
        return fullMsg.toString();
    }
    
    
    /**
     * Throw an exception if a template with the same name and category but a different
     * instance ID already exists. This means we're about to have an import name
     * collision on a system-wide scope.
     * @param template
     * @param helper
     */
    private void checkForTemplateName(SimpleEntry template, ArsHelper helper) throws Exception
    {
	// These field IDs are written as literals rather than MigrationConstants. The query matches
	// the same category and name but a different instance ID, so re-importing the same template
	// does not trip it.
	String category_template = template.getEntryFieldValue("600000500");
	String name = template.getEntryFieldValue("700001000");
	String instanceId = template.getEntryFieldValue("179");
	List exists = helper.doGetSimpleEntryList("'600000500'=\"" + escapeQualificationValue(category_template) + "\" AND " +
	      "'700001000'=\"" + escapeQualificationValue(name) + "\" AND '179' != \"" + escapeQualificationValue(instanceId) + "\"");
	if (exists != null && exists.size() > 0)
	{
	    throw new Exception("A template with the same category and name, but different instance ID already exists");
	}
    }
    
    /**
     * Check if a template with the same instance ID exists.
     * @param template
     * @param helper
     * @throws Exception
     */
    private boolean checkForTemplateId(SimpleEntry template, ArsHelper helper) throws Exception
    {
	String instanceId = template.getEntryFieldValue("179");

	// Any non-empty result counts as existing. Null or empty results mean the template is not
	// visible through this helper's context.
	List exists = helper.doGetSimpleEntryList("'179' = \"" + escapeQualificationValue(instanceId) + "\"");
	if (exists != null && exists.size() > 0)
	{
            return true;
	}
	else           
	{
	    return false;
	}
    }
    //__________________________________________________________GETTER AND SETTER METHODS___________

    public void setDestContext(HelperContext destContext)
    {
	this.destContext = destContext;
    }

    public void setPathToZip(String pathToZip) {
		this.pathToZip = pathToZip;
	}

    public HelperContext getDestContext()
    {
	return destContext;
    }

    public String getPathToZip() {
		return pathToZip;
	}
    public String getResultMessage() {
		return resultMessage;
	}
}
