/*
 * Copies one survey template's records from a source Remedy server to a destination server, form
 * by form, so that the destination matches the source for each qualification. main and test read
 * the template instance id and the source server from standard input, log in both HelperContexts,
 * then call run. run reads the source template row to fill category, dataSet and categoryId, and
 * handleSubstitutions splices those values into every form's qualification. For each form,
 * FormComparison sorts source and destination rows into update, create and delete lists, and
 * processUpdate applies them to the destination.
 */
package com.kd.kineticSurvey.migration;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.remedy.arsys.api.Entry;
import com.remedy.arsys.api.EntryItem;
import com.remedy.arsys.api.SchemaKey;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

public class TemplateMigration {
	
	private String sourceServer;
	private String sourcePort;
	private String sourceUser;
	private String sourcePwd;
	
	private String destServer;
	private String destPort;
	private String destUser;
	private String destPwd;
	
	/**
	 * Set by main or test before run, and substituted for the TEMPLATE_ID token in every
	 * qualification.
	 */
	private String templateInstanceId;
	/**
	 * category, dataSet and categoryId are filled by run from the source template row and reused
	 * for every later qualification; before that they hold their initial values.
	 */
	private String category = "";
	private String dataSet = "";
	private String categoryId = "";
	
	
	/**
	 * Runs the whole migration from console input; any exception, including a failed login or no
	 * matching template row, is printed and ends the run.
	 */
	public static void main (String args[]) {
		try {
			TemplateMigration migration = new TemplateMigration();
			
			BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
			
			System.out.println("VERSION 1");
			System.out.println("SYSTEM:"+System.getProperty("java.library.path"));
			
			// If the native library cannot be loaded, the user is asked for a directory, and that
			// directory is stored in java.library.path before the logins go ahead.
			try {
			    System.loadLibrary("arjni63");
			} catch(UnsatisfiedLinkError ale)
			{
				System.out.println("Can't find the needed libraries.  Please enter the path to your ARAdmin tool, or another directory with AR API files:");
			    String path = stdin.readLine();
			    System.setProperty( "java.library.path",path );
			}
			
			System.out.println("Template Instance ID to migrate:");
			migration.templateInstanceId = stdin.readLine();

			// create contexts for source and dest to run migration
			System.out.print("SOURCE ARS Server(append :Port, if needed):");
			String sourceServer = stdin.readLine();
			// The client type is set only when RemedyHandler.API_IMPERSONATE_USER is false, and it
			// is set before login is called.
			HelperContext sourceContext = new HelperContext("source_user", "", sourceServer, 0,0);
			if (!RemedyHandler.API_IMPERSONATE_USER) sourceContext.setClientType(RemedyHandler.DEFAULT_CLIENT_TYPE);
			sourceContext.login();
			
			HelperContext destContext = new HelperContext("dest_user","","dest-server.example",0,0);
			if (!RemedyHandler.API_IMPERSONATE_USER) destContext.setClientType(RemedyHandler.DEFAULT_CLIENT_TYPE);
			destContext.login();
			
			migration.run(sourceContext,destContext);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same prompts and logins as main, but skips the native library check and runs the
	 * migration on this instance.
	 */
	public void test() {
		try {
			System.out.println(System.getProperty("java.library.path"));
			
			BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
			
			System.out.println("Template Instance ID to migrate:");
			templateInstanceId = stdin.readLine();
			
			System.out.print("SOURCE ARS Server(append :Port, if needed):");
			String sourceServer = stdin.readLine();
			HelperContext sourceContext = new HelperContext("source_user", "", sourceServer, 0,0);
			if (!RemedyHandler.API_IMPERSONATE_USER) sourceContext.setClientType(RemedyHandler.DEFAULT_CLIENT_TYPE);
			sourceContext.login();
			
			HelperContext destContext = new HelperContext("dest_user","","dest-server.example",0,0);
			if (!RemedyHandler.API_IMPERSONATE_USER) destContext.setClientType(RemedyHandler.DEFAULT_CLIENT_TYPE);
			destContext.login();
			
			run(sourceContext,destContext);
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Precondition: at least one source row must match the template qualification, and the first
	 * row supplies category, dataSet and categoryId.
	 */
	public void run(HelperContext sourceContext,HelperContext destContext) throws Exception {
		
		// The category, data set and category id fill the qualifications: read from the source template.
		SimpleEntry template = (SimpleEntry) new ArsHelper(sourceContext, MigrationConstants.SURVEY_TEMPLATE_FORM).doGetSimpleEntryList(
				handleSubstitutions(MigrationConstants.SURVEY_TEMPLATE_QUAL)).get(0);
		// The template qualification was substituted while these three fields still held their
		// initial values, so only TEMPLATE_ID got a value read in this run; every later
		// qualification gets all four.
		category = template.getEntryFieldValue(MigrationConstants.TEMPLATE_CATEGORY_FIELDID);
		dataSet = template.getEntryFieldValue(MigrationConstants.TEMPLATE_DATASET_FIELDID);
		categoryId = template.getEntryFieldValue(MigrationConstants.CATEGORY_ID_FIELDID);
		// Each element is a two-item String array holding the form name, then its qualification
		// with tokens.
		LinkedList formsAndQuals = MigrationConstants.getFormsAndQuals();
		Iterator iterator = formsAndQuals.iterator();
		while (iterator.hasNext()) {
			String[] formAndQual = (String[])iterator.next();
			String form = formAndQual[0];
			String qual = formAndQual[1];
			
			qual = handleSubstitutions(qual);
			
			//get source records
			ArsHelper sourceHelper = new ArsHelper(sourceContext, form);
			List sourceRecords = sourceHelper.doGetSimpleEntryList(qual);
			if (sourceRecords==null || sourceRecords.size()<=0) continue;  //don't delete all the records if no results from source
			
			//get dest records
			ArsHelper destHelper = new ArsHelper(destContext, form);
			// The destination is queried with the same substituted qualification, so both servers
			// are compared over the same record set.
			List destRecords = destHelper.doGetSimpleEntryList(qual);
			
			
			// Rows are paired between the two servers by the value of the KS_KEY_FIELD_ID field.
			FormComparison fc = new FormComparison(sourceRecords,destRecords,MigrationConstants.KS_KEY_FIELD_ID);
			UpdatedRecords records = fc.buildUpdatedRecords();
			
			// After this call, records.getUpdatedRecords() also holds the rows from the create
			// list.
			String message = processUpdate(destHelper, records);
			System.out.print("COMPLETED FORM: "+form+", QUAL: "+qual+" RECORDS FROM SOURCE: "+sourceRecords.size()+"::"+message);
			
		}
	}
	
	
	/**
	 * Writes the new and updated records to the destination first, then removes the records to
	 * delete, and returns a summary line for the form.
	 */
	private String processUpdate(ArsHelper destHelper, UpdatedRecords records) throws Exception {
		
		// Creates are appended to the update list so that one merge loop writes both; this changes
		// the list that records holds.
		records.getUpdatedRecords().addAll(records.getRecordsToCreate());
		Entry[] arsUpdates = destHelper.transformToArsEntryArray(records.getUpdatedRecords(),destHelper.getContext());
		for (int i = 0; i < arsUpdates.length; i++) {
			EntryItem[] items = arsUpdates[i].getEntryItems();
			for (int j=0;j < items.length; j++) {
				long itemID = items[j].getFieldID().getValue();
				if (itemID==1) {  //drop blank request id items
					// An item counts as blank when its value is null or is only whitespace after
					// toString; its slot in the items array is then set to null.
					if (items[j].getValue()==null || items[j].getValue().toString().trim().length()==0) {
						items[j]=null;
					}
				}
			}
			
			// The merge type is 2 for an entry with no entry id and 3 for one that has an id, then
			// 3072 is added, so a new row gets 3074 and an existing row gets 3075.
			int mergeType;
			if (arsUpdates[i].getEntryID()==null) {//no entry id yet
				mergeType = 2;
			} else {
				mergeType = 3;
			}
			mergeType = mergeType + 3072;
			
			
			// Each entry is merged into the destination schema named by destHelper.
			arsUpdates[i].merge(new SchemaKey(destHelper.getSchemaName()),mergeType);
		}
		
		// Deletes run only after every merge has returned, so a merge that throws stops the method
		// before any row is removed.
		Entry[] arsDeletes = destHelper.transformToArsEntryArray(records.getRecordsToDelete(),destHelper.getContext());
		for (int i = 0; i < arsDeletes.length; i++) {
			arsDeletes[i].remove();
		}
		
		// The summary names the destination schema and server, and it is built only when every
		// merge and removal returned without throwing.
		return destHelper.getSchemaName() +" records successfully migrated to "+destHelper.getContext().getServer();
	}
	
	
	//substitutions done in qualification, depending on what the fields are; each value with its
	//double quotes doubled, as a literal replacement
	private String handleSubstitutions(String qualification) {
		
		// replaceAll treats each token constant as a regular expression and replaces every match;
		// for example, a category of A "B" $1 is inserted as A ""B"" $1.
		qualification = qualification.replaceAll(MigrationConstants.CATEGORY_NAME, qualificationReplacement(category));
		qualification = qualification.replaceAll(MigrationConstants.TEMPLATE_ID, qualificationReplacement(templateInstanceId));
		qualification = qualification.replaceAll(MigrationConstants.DATA_SET_NAME, qualificationReplacement(dataSet));
		qualification = qualification.replaceAll(MigrationConstants.CATEGORY_ID, qualificationReplacement(categoryId));
		
		return qualification;
	}
	
	/**
	 * Doubles each double quote, then escapes backslashes and dollar signs so that replaceAll
	 * inserts the text as written; a null value stays null.
	 */
	private static String qualificationReplacement(String value) {
		return value == null ? null : Matcher.quoteReplacement(value.replace("\"", "\"\""));
	}
}
