/*
 * Holds the outcome of one form comparison as three lists: rows to update, to create and to
 * delete. Each list starts as an empty ArrayList, and the getters return the live list, so changes
 * a caller makes are seen by every holder.
 */
package com.kd.kineticSurvey.migration;

import java.util.ArrayList;
import java.util.List;

public class UpdatedRecords {

	private List updatedRecords = new ArrayList();
	private List recordsToDelete = new ArrayList();
	private List recordsToCreate = new ArrayList();
	
	public void setUpdatedRecords(List updatedRecords) {
		this.updatedRecords = updatedRecords;
	}
	public void setRecordsToDelete(List recordsToDelete) {
		this.recordsToDelete = recordsToDelete;
	}
	public void setRecordsToCreate(List recordsToCreate) {
		this.recordsToCreate = recordsToCreate;
	}
	
	
	public List getUpdatedRecords() {
		return updatedRecords;
	}
	public List getRecordsToDelete() {
		return recordsToDelete;
	}
	public List getRecordsToCreate() {
		return recordsToCreate;
	}
}
