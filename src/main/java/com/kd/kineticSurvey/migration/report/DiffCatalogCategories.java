/*
 * Report row titled Catalog Categories; each created or deleted row is shown as "Catalog: x -
 * Category: y" from its CATALOG and CATEGORY fields, and the inherited printItem(String) escapes
 * the joined text.
 */
package com.kd.kineticSurvey.migration.report;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.migration.FormComparison;

public class DiffCatalogCategories extends Diff {
	private String CATALOG = "600000500";
	private String CATEGORY = "700401900";
	
	public void setup(String formName, FormComparison fc) {
		super.setup(formName, fc);
		setHumanName("Catalog Categories");
	}
	
	protected String printItem(SimpleEntry entry) {
		StringBuilder sb = new StringBuilder();
		sb.append("Catalog: ");
		sb.append(entry.getEntryFieldValue(CATALOG));
		sb.append(" - Category: ");
		sb.append(entry.getEntryFieldValue(CATEGORY));
		return printItem(sb.toString());
	}
}
