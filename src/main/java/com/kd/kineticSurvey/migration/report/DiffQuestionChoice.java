/*
 * Report row titled Question Choices; each created or deleted row is shown as "Type: x - Value: y"
 * from its CHOICE_TYPE and VALUE fields, and the inherited printItem(String) escapes the joined
 * text.
 */
package com.kd.kineticSurvey.migration.report;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.migration.FormComparison;

public class DiffQuestionChoice extends Diff {
	private String CHOICE_TYPE = "700000800";
	private String VALUE = "700000810";
	

	public void setup(String formName, FormComparison fc) {
		super.setup(formName, fc);
		setHumanName("Question Choices");
	}
	
	protected String printItem(SimpleEntry entry) {
		StringBuilder sb = new StringBuilder();
		sb.append("Type: ");
		sb.append(entry.getEntryFieldValue(CHOICE_TYPE));
		sb.append(" - Value: ");
		sb.append(entry.getEntryFieldValue(VALUE));
		return printItem(sb.toString());
	}
}
