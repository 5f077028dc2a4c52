package com.kd.ksr.beans.questions;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.ksr.beans.Question;

/**
 * List question whose Checkbox type splits into a parent entry and choice entries.
 */
public class ListQuestion extends Question {
  // Field ids of the question entry's fields
  public final static String FIELDID_CHOICE = "700060003";
  public final static String FIELDID_LIST_TYPE = "700005010";
  public final static String FIELDID_PARENT_ID = "700000855";

  /**
   * Returns true if the specified question is a checkbox question.
   *
   * @param question
   * @return
   */
  public static boolean isCheckbox(Question question) {
    // The static helpers wrap the entry of any Question, so the list type is read even if the
    // object was built as another subclass.
    ListQuestion listQuestion = new ListQuestion(question.getEntry());
    return listQuestion.isCheckbox();
  }

  /**
   * Returns true if the specified question is a child of a checkbox question.
   *
   * @param question
   * @return
   */
  public static boolean isCheckboxChoice(Question question) {
    ListQuestion listQuestion = new ListQuestion(question.getEntry());
    return listQuestion.isCheckboxChoice();
  }

  /**
   * Returns true if the specified question is the parent of a checkbox
   * question.
   *
   * @param question
   * @return
   */
  public static boolean isCheckboxParent(Question question) {
    ListQuestion listQuestion = new ListQuestion(question.getEntry());
    return listQuestion.isCheckboxParent();
  }

  /**
   * Constructor.
   *
   * @param entry
   */
  public ListQuestion(SimpleEntry entry) {
    super(entry);
  }

  /**
   * Returns the Choice field value, or null if the question is not a
   * Checkbox choice.
   *
   * @return
   */
  public String getChoice() {
    String choice = null;
    // The choice field is read only for checkbox choices; parents and other list types get null.
    if (isCheckboxChoice()) {
      choice = entry.getEntryFieldValue(FIELDID_CHOICE);
    }
    return choice;
  }

  /**
   * Returns the List Type enum value.
   *
   * @return
   */
  public String getListType() {
    return entry.getEntryFieldValue(FIELDID_LIST_TYPE);
  }

  /**
   * Returns the value of the Parent ID field.
   *
   * @return
   */
  public String getParentId() {
    return entry.getEntryFieldValue(FIELDID_PARENT_ID);
  }

  /**
   * Returns true if the question type is Checkbox.
   * 
   * @return
   */
  public boolean isCheckbox() {
    // The match is case-sensitive, and a null list type is treated as not a checkbox.
    return "Checkbox".equals(getListType());
  }

  /**
   * Returns true if the question is a choice of a Checkbox question.
   * @return
   */
  public boolean isCheckboxChoice() {
    // A checkbox entry is either the parent or a choice: it is the parent exactly when its own id
    // equals its Parent ID field. A null id throws here.
    return "Checkbox".equals(getListType()) && !getId().equals(getParentId());
  }

  /**
   * Returns true if the question is parent of a Checkbox question.
   * @return
   */
  public boolean isCheckboxParent() {
    // This is the complement of isCheckboxChoice within Checkbox lists; a null Parent ID makes the
    // entry a choice.
    return "Checkbox".equals(getListType()) && getId().equals(getParentId());
  }
}
