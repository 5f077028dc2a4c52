/*
 * Report row titled DataSets; each created or deleted row appears as "DataSet: x - Label: y", read
 * from its DSNAME and LABEL fields and escaped by printItem(String).
 */
package com.kd.kineticSurvey.migration.report;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.migration.FormComparison;

public class DiffDataSet extends Diff {
	private String DSNAME = "700000829";
	private String LABEL = "700000810";

	public void setup(String formName, FormComparison fc) {
		super.setup(formName, fc);
		setHumanName("DataSets");
	}
	
	protected String printItem(SimpleEntry entry) {
		StringBuilder sb = new StringBuilder();
		sb.append("DataSet: ");
		sb.append(entry.getEntryFieldValue(DSNAME));
		sb.append(" - Label: ");
		sb.append(entry.getEntryFieldValue(LABEL));
		return printItem(sb.toString());
	}
}
