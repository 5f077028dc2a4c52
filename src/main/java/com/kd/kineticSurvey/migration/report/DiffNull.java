/*
 * Adds nothing to the report, because setup keeps no state and printDifferences returns an empty
 * string.
 */
package com.kd.kineticSurvey.migration.report;

import com.kd.kineticSurvey.migration.FormComparison;

public class DiffNull extends Diff {
	public void setup(String formName, FormComparison fc) {

	}

	protected String printDifferences() {
		return "";
	}
}
