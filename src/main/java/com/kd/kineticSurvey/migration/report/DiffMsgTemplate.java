/*
 * Report row titled Message Templates that lists each created or deleted row by its LABEL field
 * value, escaped by printItem(String).
 */
package com.kd.kineticSurvey.migration.report;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.migration.FormComparison;

public class DiffMsgTemplate extends Diff {
	private String LABEL = "700001261";
	
	public void setup(String formName, FormComparison fc) {
		super.setup(formName, fc);
		setHumanName("Message Templates");
	}
	
	protected String printItem(SimpleEntry entry) {
		return printItem(entry.getEntryFieldValue(LABEL));
	}
}
