/*
 * Report row titled Elements that lists created or deleted rows as "type: label". A row whose TYPE
 * value equals Question or Button, ignoring case, returns an empty string and adds no list item;
 * for example, "button" is skipped, while type Text with label Intro prints "Text: Intro".
 */
package com.kd.kineticSurvey.migration.report;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.migration.FormComparison;

public class DiffContentElement extends Diff {
	private String LABEL = "1002"; 
	private String TYPE = "700001202";
	
	public void setup(String formName, FormComparison fc) {
		super.setup(formName, fc);
		setHumanName("Elements");
	}
	
	protected String printItem(SimpleEntry entry) {
		String value = "";
		if (entry.getEntryFieldValue(TYPE).equalsIgnoreCase("Question") ||
			entry.getEntryFieldValue(TYPE).equalsIgnoreCase("Button")) {
			//questions and buttons are not listed
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(entry.getEntryFieldValue(TYPE));
			sb.append(": ");
			sb.append(entry.getEntryFieldValue(LABEL));
			value = printItem(sb.toString());
		}
		
		return value;
	}
}
