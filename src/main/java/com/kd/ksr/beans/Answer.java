/*
 * Holds one question's answer as eight string fields and moves it between three forms: a record
 * read from one joined entry or from separate question and answer entries, a SimpleEntry built for
 * the form named by FORM_NAME, and a binary stream of UTF strings. The constructors and
 * toSimpleEntry use the same FIELDID constants as keys, so an Answer read from an entry and
 * written back keeps each value under the id it came from. writeData and readData must stay in
 * step: both handle the eight fields in one fixed order, and a change to one must be made to the
 * other.
 */
package com.kd.ksr.beans;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.arsHelpers.SimpleEntryItems;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;

public class Answer implements Serializable {
   public static final String FORM_NAME = "KS_SRV_PageQuestionAnswers_join";
   public static final String FIELDID_INSTANCE_ID = "700003330";
   public static final String FIELDID_DATA_TYPE = "700000002";
   public static final String FIELDID_FIELD_MAP_NUMBER = "700001123";
   public static final String FIELDID_FULL_ANSWER = "700002832";
   public static final String FIELDID_PAGE_INSTANCE_ID = "700002303";
   public static final String FIELDID_QUESTION_INSTANCE_ID = "179";
   public static final String FIELDID_SUBMISSION_INSTANCE_ID = "700001850";
   public static final String FIELDID_TEMPLATE_INSTANCE_ID = "700000850";
   /**
    * Lists the eight field ids in the same order as the fields below and as writeData and readData
    * process them.
    */
   public static final String[] FIELD_IDS = new String[]{FIELDID_INSTANCE_ID, FIELDID_DATA_TYPE, FIELDID_FIELD_MAP_NUMBER, FIELDID_FULL_ANSWER, FIELDID_PAGE_INSTANCE_ID, FIELDID_QUESTION_INSTANCE_ID, FIELDID_SUBMISSION_INSTANCE_ID, FIELDID_TEMPLATE_INSTANCE_ID};
   private String instanceId;
   private String dataType;
   private String fieldMapNumber;
   private String fullAnswer;
   private String pageInstanceId;
   private String questionInstanceId;
   private String submissionInstanceId;
   private String templateInstanceId;

   public Answer() {
   }

   /**
    * Takes all eight values from a single entry that carries both the question's and the answer's
    * fields under these ids.
    */
   public Answer(SimpleEntry questionAnswerEntry) {
      this.instanceId = questionAnswerEntry.getEntryFieldValue(FIELDID_INSTANCE_ID);
      this.dataType = questionAnswerEntry.getEntryFieldValue(FIELDID_DATA_TYPE);
      this.fieldMapNumber = questionAnswerEntry.getEntryFieldValue(FIELDID_FIELD_MAP_NUMBER);
      this.fullAnswer = questionAnswerEntry.getEntryFieldValue(FIELDID_FULL_ANSWER);
      this.pageInstanceId = questionAnswerEntry.getEntryFieldValue(FIELDID_PAGE_INSTANCE_ID);
      this.questionInstanceId = questionAnswerEntry.getEntryFieldValue(FIELDID_QUESTION_INSTANCE_ID);
      this.submissionInstanceId = questionAnswerEntry.getEntryFieldValue(FIELDID_SUBMISSION_INSTANCE_ID);
      this.templateInstanceId = questionAnswerEntry.getEntryFieldValue(FIELDID_TEMPLATE_INSTANCE_ID);
   }

   /**
    * Splits the sources: the instance id, full answer and submission instance id come from
    * answerEntry, while data type, field map number, page, question and template ids come from
    * questionEntry. Both entries must be non-null, since each is read at least three times.
    */
   public Answer(SimpleEntry questionEntry, SimpleEntry answerEntry) {
      this.instanceId = answerEntry.getEntryFieldValue(FIELDID_INSTANCE_ID);
      this.dataType = questionEntry.getEntryFieldValue(FIELDID_DATA_TYPE);
      this.fieldMapNumber = questionEntry.getEntryFieldValue(FIELDID_FIELD_MAP_NUMBER);
      this.fullAnswer = answerEntry.getEntryFieldValue(FIELDID_FULL_ANSWER);
      this.pageInstanceId = questionEntry.getEntryFieldValue(FIELDID_PAGE_INSTANCE_ID);
      this.questionInstanceId = questionEntry.getEntryFieldValue(FIELDID_QUESTION_INSTANCE_ID);
      this.submissionInstanceId = answerEntry.getEntryFieldValue(FIELDID_SUBMISSION_INSTANCE_ID);
      this.templateInstanceId = questionEntry.getEntryFieldValue(FIELDID_TEMPLATE_INSTANCE_ID);
   }

   /**
    * Builds a new entry for FORM_NAME with all eight values, then tags each field with a type:
    * field map number as INTEGER and the other seven as CHAR.
    */
   public SimpleEntry toSimpleEntry() {
      SimpleEntry entry = new SimpleEntry();
      entry.setSchemaName(FORM_NAME);
      entry.setEntryFieldValue(FIELDID_INSTANCE_ID, this.getInstanceId());
      entry.setEntryFieldValue(FIELDID_DATA_TYPE, this.getDataType());
      entry.setEntryFieldValue(FIELDID_FIELD_MAP_NUMBER, this.getFieldMapNumber());
      entry.setEntryFieldValue(FIELDID_FULL_ANSWER, this.getFullAnswer());
      entry.setEntryFieldValue(FIELDID_PAGE_INSTANCE_ID, this.getPageInstanceId());
      entry.setEntryFieldValue(FIELDID_QUESTION_INSTANCE_ID, this.getQuestionInstanceId());
      entry.setEntryFieldValue(FIELDID_SUBMISSION_INSTANCE_ID, this.getSubmissionInstanceId());
      entry.setEntryFieldValue(FIELDID_TEMPLATE_INSTANCE_ID, this.getTemplateInstanceId());
      // These lookups rely on each setEntryFieldValue call above having stored a SimpleEntryItems
      // under its id; the casts and setFieldType calls cannot work for an id that was not stored.
      Hashtable entryItems = entry.getEntryItems();
      SimpleEntryItems items = (SimpleEntryItems)entryItems.get(FIELDID_INSTANCE_ID);
      items.setFieldType("CHAR");
      items = (SimpleEntryItems)entryItems.get(FIELDID_DATA_TYPE);
      items.setFieldType("CHAR");
      items = (SimpleEntryItems)entryItems.get(FIELDID_FIELD_MAP_NUMBER);
      items.setFieldType("INTEGER");
      items = (SimpleEntryItems)entryItems.get(FIELDID_FULL_ANSWER);
      items.setFieldType("CHAR");
      items = (SimpleEntryItems)entryItems.get(FIELDID_PAGE_INSTANCE_ID);
      items.setFieldType("CHAR");
      items = (SimpleEntryItems)entryItems.get(FIELDID_QUESTION_INSTANCE_ID);
      items.setFieldType("CHAR");
      items = (SimpleEntryItems)entryItems.get(FIELDID_SUBMISSION_INSTANCE_ID);
      items.setFieldType("CHAR");
      items = (SimpleEntryItems)entryItems.get(FIELDID_TEMPLATE_INSTANCE_ID);
      items.setFieldType("CHAR");
      return entry;
   }

   public String getDataType() {
      return this.dataType;
   }

   public void setDataType(String type) {
      this.dataType = type;
   }

   public String getFieldMapNumber() {
      return this.fieldMapNumber;
   }

   public void setFieldMapNumber(String number) {
      this.fieldMapNumber = number;
   }

   public String getFullAnswer() {
      return this.fullAnswer;
   }

   public void setFullAnswer(String answer) {
      this.fullAnswer = answer;
   }

   public String getInstanceId() {
      return this.instanceId;
   }

   public void setInstanceId(String instanceId) {
      this.instanceId = instanceId;
   }

   public String getPageInstanceId() {
      return this.pageInstanceId;
   }

   public void setPageInstanceId(String pageInstanceId) {
      this.pageInstanceId = pageInstanceId;
   }

   public String getQuestionInstanceId() {
      return this.questionInstanceId;
   }

   public void setQuestionInstanceId(String questionInstanceId) {
      this.questionInstanceId = questionInstanceId;
   }

   public String getSubmissionInstanceId() {
      return this.submissionInstanceId;
   }

   public void setSubmissionInstanceId(String submissionInstanceId) {
      this.submissionInstanceId = submissionInstanceId;
   }

   public String getTemplateInstanceId() {
      return this.templateInstanceId;
   }

   public void setTemplateInstanceId(String templateInstanceId) {
      this.templateInstanceId = templateInstanceId;
   }

   /**
    * Writes the eight fields as UTF strings in the FIELD_IDS order. DataOutput.writeUTF throws
    * NullPointerException on a null string and UTFDataFormatException when the encoded text
    * exceeds 65535 bytes, so every field, including a long full answer, must be non-null and
    * within that limit.
    */
   public void writeData(DataOutput out) throws IOException {
      out.writeUTF(this.getInstanceId());
      out.writeUTF(this.getDataType());
      out.writeUTF(this.getFieldMapNumber());
      out.writeUTF(this.getFullAnswer());
      out.writeUTF(this.getPageInstanceId());
      out.writeUTF(this.getQuestionInstanceId());
      out.writeUTF(this.getSubmissionInstanceId());
      out.writeUTF(this.getTemplateInstanceId());
   }

   /**
    * Reads back exactly what writeData wrote, in the same order; reading a stream written in any
    * other order would put each value into the wrong field.
    */
   public void readData(DataInput in) throws IOException {
      this.setInstanceId(in.readUTF());
      this.setDataType(in.readUTF());
      this.setFieldMapNumber(in.readUTF());
      this.setFullAnswer(in.readUTF());
      this.setPageInstanceId(in.readUTF());
      this.setQuestionInstanceId(in.readUTF());
      this.setSubmissionInstanceId(in.readUTF());
      this.setTemplateInstanceId(in.readUTF());
   }
}
