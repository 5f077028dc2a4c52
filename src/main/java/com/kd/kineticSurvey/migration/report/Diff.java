/*
 * Renders one form's comparison result as an HTML table row for the import report. setup must run
 * first: it takes the create, delete and update lists from the FormComparison and uses the form
 * name as the display name by default. printDifferences writes a name cell, a list cell each for
 * created and deleted rows, and a count of updated rows. Subclasses override
 * printItem(SimpleEntry) to choose the fields shown and pass that text to printItem(String), which
 * escapes it.
 */
package com.kd.kineticSurvey.migration.report;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.migration.FormComparison;
import com.kd.kineticSurvey.migration.UpdatedRecords;

import java.util.Iterator;
import java.util.List;

public class Diff {
	private String humanName;
	private String formName;
	private FormComparison fc;

	/**
	 * ur and the three lists stay null until setup runs, and printDifferences reads all three
	 * lists.
	 */
	protected UpdatedRecords ur;
	protected List created;
	protected List deleted;
	protected List updated;
	

	public void setup(String formName, FormComparison formComparison) {
		this.formName = formName;
		this.humanName = formName; //default
		this.fc = formComparison;
		this.ur = fc.getUpdatedRecords();
		
		this.created = ur.getRecordsToCreate();
		this.deleted = ur.getRecordsToDelete();
		this.updated = ur.getUpdatedRecords();
	}
	
	
	public String getFormName() {
		return formName;
	}


	public void setHumanName(String humanName) {
		this.humanName = humanName;
	}


	public String getHumanName() {
		return humanName;
	}
	
	
	public FormComparison getFormComparison() {
		return fc;
	}
	
	
	protected String printFormName() {
		return "<td>"+escapeHtml(humanName)+"</td>";
	}
	
	
	/**
	 * The cells follow the Item, New, Remove and Update headers; one updated row gives "1 item
	 * will be overwritten", while zero or several give "items".
	 */
	protected String printDifferences() {
		StringBuilder out = new StringBuilder();
		
		out.append("<tr valign='top'>"); //start row

		out.append(printFormName());
		out.append(printItems(created));
		out.append(printItems(deleted));
		
		out.append("<td><ul><li>"); 
		out.append(updated.size());
		if (updated.size() ==1) {
			out.append(" item ");
		} else {
			out.append(" items ");
		}
		out.append("will be overwritten</li></ul></td>");

		out.append("</tr>");
		return out.toString();
	}
	
	/**
	 * Every element must be a SimpleEntry; an empty list gives a cell holding an empty ul.
	 */
	protected String printItems(List records) {
		StringBuilder sb = new StringBuilder();
		
		final String START_LIST_MARKER = "<ul>";
		final String END_LIST_MARKER = "</ul>";
		
		Iterator entries = null;
		
		sb.append("<td>");
		sb.append(START_LIST_MARKER);

		entries = records.iterator();
		while (entries.hasNext()) {
			SimpleEntry entry=(SimpleEntry) entries.next();
			sb.append(printItem(entry));
		}

		sb.append(END_LIST_MARKER);
		sb.append("</td>");
		return sb.toString();
	}
	
	
	//subclasses override this to choose which values to print
	protected String printItem(SimpleEntry entry) {
		// By default each row prints as an empty list item.
		return "<li></li>";
	}
	
	/**
	 * The value is escaped first; a null value comes out as the text null, because string
	 * concatenation turns null into that text.
	 */
	protected String printItem(String value) {
		return "<li>"+escapeHtml(value)+"</li>";
	}

	/**
	 * Replaces the five HTML special characters with entities and leaves every other character as
	 * it is; for example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;, and null returns null.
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
