/*
 * Report row titled Tasks that lists each created or deleted row by its LABEL field value, escaped
 * through printItem(String).
 */
package com.kd.kineticSurvey.migration.report;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.migration.FormComparison;

public class DiffEventInstance extends Diff {
	private String LABEL = "700000030";
	
	public void setup(String formName, FormComparison fc) {
		super.setup(formName, fc);
		setHumanName("Tasks");
	}

	protected String printItem(SimpleEntry entry) {
		return printItem(entry.getEntryFieldValue(LABEL));
	}    
}
