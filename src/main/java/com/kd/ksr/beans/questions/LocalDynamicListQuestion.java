/*
 * Reads a local dynamic list question's settings from its entry. These are the source form name,
 * the qualification, the field ids used for value, label and sort, a date format string and a
 * get-entry flag. Each getter looks up one field id on the entry inherited from the question base
 * class, and useDataSource comes from DynamicListQuestion.
 */
package com.kd.ksr.beans.questions;

import com.kd.arsHelpers.SimpleEntry;

public class LocalDynamicListQuestion extends DynamicListQuestion {
  public final static String FIELDID_VALUE_FIELD_ID = "700001350";
  public final static String FIELDID_LABEL_FIELD_ID = "700001360";
  public final static String FIELDID_QUALIFICATION = "700001330";
  public final static String FIELDID_SORT_FIELD_ID = "700003490";
  public final static String FIELDID_USE_GETENTRY = "700001380";
  public final static String FIELDID_DATE_FORMAT_STRING =  "700000322";
  public final static String FIELDID_FORM_NAME =  "700001300";
  
  
  /**
   * Constructor.
   * @param entry
   */
  public LocalDynamicListQuestion(SimpleEntry entry) {
    super(entry);
  }
  
  public String getDateFormatString() {
    return entry.getEntryFieldValue(FIELDID_DATE_FORMAT_STRING);
  }
  
  public String getFormName() {
    return entry.getEntryFieldValue(FIELDID_FORM_NAME);
  }
  
  public String getLabelFieldId() {
    return entry.getEntryFieldValue(FIELDID_LABEL_FIELD_ID);
  }
    
  public String getQualification() {
    return entry.getEntryFieldValue(FIELDID_QUALIFICATION);    
  }
  
  public String getSortFieldId() {
    return entry.getEntryFieldValue(FIELDID_SORT_FIELD_ID);      
  }
  
  public String getValueFieldId() {
    return entry.getEntryFieldValue(FIELDID_VALUE_FIELD_ID);
  }
  
  /**
   * Only the exact text "true" yields true; any other case, other text or a missing value yields
   * false. Note that useDataSource tests for "Yes" instead.
   */
  public boolean useGetEntry() {
    return "true".equals(entry.getEntryFieldValue(FIELDID_USE_GETENTRY));
  }

}
