package com.kd.ksr.beans.questions;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.ksr.beans.Question;

/**
 * Question whose default comes from a field on another form on the same server, picked by a
 * qualification.
 */
public class LocalDefaultedQuestion extends Question {
  // Field ids of the question entry's fields
  public final static String FIELDID_FORM_NAME = "600000300";
  public final static String FIELDID_FIELD_ID = "600000310";
  public final static String FIELDID_QUALIFICATION = "700000034";
  /**
   * This shares field id 700005010 with ListQuestion.FIELDID_LIST_TYPE, so both read the same list
   * type.
   */
  public final static String FIELDID_LIST_TYPE = "700005010";

  /**
   * Constructor.
   *
   * @param entry
   */
  public LocalDefaultedQuestion(SimpleEntry entry) {
    super(entry);
  }

  /**
   * Returns the List Type enum value.
   * @return
   */
  public String getListType() {
    return entry.getEntryFieldValue(FIELDID_LIST_TYPE);
  }

  /**
   * Returns the Form name of the dataSource form.
   *
   * @return
   */
  public String getFormName() {
    return entry.getEntryFieldValue(FIELDID_FORM_NAME);
  }

  /**
   * Returns the Field Id of the dataSource field.
   *
   * @return
   */
  public String getFieldId() {
    return entry.getEntryFieldValue(FIELDID_FIELD_ID);
  }

  /**
   * Returns the Qualification string.
   *
   * @return
   */
  public String getQualification() {
    return entry.getEntryFieldValue(FIELDID_QUALIFICATION);
  }
}
