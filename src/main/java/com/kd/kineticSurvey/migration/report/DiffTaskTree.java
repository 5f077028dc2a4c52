/*
 * Report row titled Task Trees that lists each created or deleted row by its LABEL field value,
 * escaped through printItem(String).
 */
package com.kd.kineticSurvey.migration.report;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.migration.FormComparison;

public class DiffTaskTree extends Diff {
	private String LABEL = "700001000";

	public void setup(String formName, FormComparison fc) {
		super.setup(formName, fc);
		setHumanName("Task Trees");
	}
	
	protected String printItem(SimpleEntry entry) {
		return printItem(entry.getEntryFieldValue(LABEL));
	}
}
