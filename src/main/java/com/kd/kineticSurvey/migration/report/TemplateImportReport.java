/*
 * Builds the HTML page shown before a template import overwrites a template that already exists on
 * the destination. runReport appends three parts, in order, to the caller's StringBuilder: the
 * export file details with fixed warnings, a table with one row per Diff, and the confirmation
 * footer. The export details come from a key:value text file inside the import directory. If that
 * file cannot be read, the section is still written but lists no values.
 */
package com.kd.kineticSurvey.migration.report;

import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.kineticSurvey.migration.MigrationConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class TemplateImportReport {

	/**
	 * The logger is shared by all instances, and loggerID is put in front of each debug message
	 * from this class.
	 */
	private static Logger logger = SurveyLogger.getLogger();
	private static String loggerID = "MIGN::RPT::";
	
	public TemplateImportReport() {

	}

	/**
	 * importFiles must be the directory that holds the EXPORT_INFO file, and forms is rendered in
	 * list order.
	 */
	public void runReport(StringBuilder sb, File importFiles, List<Diff> forms) {
		diffReportInfo(sb, importFiles);
		diffReportDetails(sb, forms);
		diffReportFooter(sb);
	}
	
	
	//import info
	private void diffReportInfo(StringBuilder sb, File importFiles) {
		//retrieve import info
		HashMap<String,String> infos = new HashMap<String, String>();
		File infoFile = null;
		BufferedReader br = null;
		try {
            // The info file is looked up by its name directly inside importFiles.
            infoFile = new File(importFiles.getAbsolutePath() + File.separatorChar + MigrationConstants.EXPORT_INFO);
            br = new BufferedReader(new InputStreamReader(new FileInputStream(infoFile)));
            String line = br.readLine();
            while (line != null) {
            	// Each line is split at its first colon only, so "a:b:c" stores key "a" with value
            	// "b:c"; a line with no colon is skipped, and a repeated key keeps its last value.
            	String[] kv = line.split(":",2);
            	if (kv!=null && kv.length==2) infos.put(kv[0], kv[1]);
            	line = br.readLine();
            }
            // The reader is closed here on the success path, and in the catch after an exception.
            br.close();
        } catch (Exception e) {
            // Any failure, such as a missing file, is logged only when debug is enabled, and the
            // report goes on with whatever pairs were read before the failure.
            IOUtils.closeQuietly(br);
            if (logger.isDebugEnabled()) {
                logger.debug(loggerID + e.toString());
            }
        }

        // Each pair holds an exact key from the info file and the label printed for it; keys must
        // match exactly, so a key read as "TEMPLATE NAME " with a trailing space is not shown.
        LinkedList<String[]> labels = new LinkedList<String[]>();
        labels.add(new String[] {"TEMPLATE NAME", " Template Name: "});
        labels.add(new String[] {"ARSERVER EXPORTED FROM", " Created From: "});
        labels.add(new String[] {"EXPORTED ON", " Created On: "});
        
		//compile results
		sb.append("<span class='warn'>***** WARNING *****"+
				"<span class='needspace warn'>This template exists on the destination Remedy server!</span></span>");
		
		// The warning above is always written; this block lists the values in the fixed label
		// order and escapes each value, while the labels are written as they are.
		sb.append("<div class='msgHd'>");
		sb.append("<h3>Import File Information</h3>");
		sb.append("<ul>");
		Iterator labelIterator = labels.iterator(); //get labels for fields
		while (labelIterator.hasNext()) {
			String[] label = (String[])labelIterator.next();
			if (infos.containsKey(label[0]) ) {
				sb.append("<li>");
				sb.append(label[1]); //label
				sb.append(escapeHtml(infos.get(label[0]))); //value
				sb.append("</li>");
			}
		}
		sb.append("</ul>");
		sb.append("</div>");
		
		
		// This action list is fixed text and is written whatever the comparison found.
		sb.append("<div class='msgInfo'>");
		sb.append("<h3>The following actions will be performed by the import process:</h3>");
		sb.append("<ul>");
		sb.append("<li>New records will be created.</li>");
		sb.append("<li>Records marked to be removed will be <span class='warn'>deleted</span> from the server.</li>");
		sb.append("<li class='warn'>If any questions or question choices are to be deleted, existing answers related to these questions will also be deleted.</li>");
		sb.append("<li>All remaining existing records will be overwritten with data from the import file.</li>");
		sb.append("</ul>");
		sb.append("</div>");
	}
	
	//details on the import
	private void diffReportDetails(StringBuilder sb, List<Diff> forms) {
		
		// The four columns follow the order of the cells each Diff row writes: the form name, then
		// created, deleted and updated rows.
		sb.append("<div class='msgDetails'>");
		sb.append("<table width='99%' border='0'>");
		sb.append("<col width='*' align='left'/>");
		sb.append("<col class='create' width='25%' align='left'/>");
		sb.append("<col class='delete' width='25%' align='left'/>");
		sb.append("<col class='update' width='25%' align='left'/>");
		
		sb.append("<thead>");
		sb.append("<tr><th class='form' align='left'>Item</th><th class='create' align='left'>New</th><th class='delete' align='left'>Remove</th><th class='update' align='left'>Update</th></tr>");
		sb.append("</thead>");
		sb.append("<tbody>");
		
		// Each Diff supplies a whole row, and a DiffNull supplies an empty string, so its form
		// gets no row.
		StringBuilder out = new StringBuilder();
		Iterator formsIt = forms.iterator();
		while (formsIt.hasNext()) {
			Diff diff = (Diff)formsIt.next(); 
			out.append(diff.printDifferences());
		}
		
		sb.append(out.toString());
		sb.append("</tbody>");
		sb.append("</table>");
		sb.append("</div>");
	}
	
	/**
	 * The footer is the fixed TEMPLATE_CONFIRM_OVERWRITE_REQ text.
	 */
	private void diffReportFooter(StringBuilder sb) {
		sb.append(MigrationConstants.TEMPLATE_CONFIRM_OVERWRITE_REQ);
	}

	/**
	 * Uses the same entity mapping as Diff; null returns null, and StringBuilder.append writes
	 * that as the text null.
	 */
	private static String escapeHtml(String text) {
		if (text == null) return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
