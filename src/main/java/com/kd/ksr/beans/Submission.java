/*
 * Wraps one submission entry and expands <FLD> tags in text into values from that submission.
 * replaceTags scans the text with TAG_REPLACEMENT_PATTERN and, for each tag, appends either a
 * base-entry field via getFieldValue or an answer via getAnswerById. Answers load lazily:
 * getAnswerById builds the id map from getAnswers on first use, and getAnswers asks AnswerCache
 * once per instance, after which both the list and the map are reused.
 */
package com.kd.ksr.beans;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.ksr.cache.AnswerCache;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * A submission of a template.
 *
 */
public class Submission {
   private static Logger logger = Logger.getLogger(Submission.class);
   /**
    * Groups are name, id and type; the name may hold semicolons but id and type may not, so
    * "<FLD>a;b;c;ANSWER</FLD>" gives name "a;b", id "c" and type ANSWER.
    */
   public static final String TAG_REPLACEMENT_PATTERN = "<FLD>(.+?);([^;]+?);([^;]+?)</FLD>";
   public static final String FORM_NAME = "KS_SRV_CustomerSuvey_base";
   public static final String FIELDID_ID = "179";
   public static final String FIELDID_TEMPLATE_ID = "700000800";
   public static final String FIELDID_TEMPLATE_NAME = "700001000";
   private SimpleEntry entry;
   private List<Answer> answers;
   private Map<String,Answer> answerIdMap;
   private Map<String,Answer> answerNameMap;

   public Submission(SimpleEntry entry) {
      this.entry = entry;
   }

   /**
    * Text outside tags is copied unchanged and each tag is replaced, so "Hi
    * <FLD>First;42;ANSWER</FLD>!" becomes "Hi " plus the full answer whose question instance id is
    * 42 plus "!". A null value gives an empty string, and a null submission blanks every tag.
    */
   public static String replaceTags(String value, Submission submission) {
      if(value == null) {
         value = "";
      }
      StringBuilder sb = new StringBuilder();
      Pattern pattern = Pattern.compile(TAG_REPLACEMENT_PATTERN);
      Matcher matcher = pattern.matcher(value);
      int lastPosition = 0;
      while(matcher.find()) {
         String beforeToken = value.substring(lastPosition, matcher.start());
         String fieldName = matcher.group(1);
         String fieldId = matcher.group(2);
         String fieldType = matcher.group(3);
         sb.append(beforeToken);
         if("ANSWER".equals(fieldType)) {
            if(submission == null) {
               logger.trace("  Replacing the '" + fieldName + "' (" + fieldId + ") ANSWER field with blank (Submission does not exist).");
            } else {
               // A question the submission has not answered yet gives blank, as an empty BASE value does.
               Answer answer = submission.getAnswerById(fieldId);
               if(answer == null) {
                  logger.trace("  Replacing the '" + fieldName + "' (" + fieldId + ") ANSWER field with blank (not answered).");
               } else {
                  logger.trace("  Replacing the '" + fieldName + "' (" + fieldId + ") ANSWER field with: " + answer.getFullAnswer());
                  sb.append(answer.getFullAnswer());
               }
            }
         } else if("BASE".equals(fieldType)) {
            if(submission == null) {
               logger.trace("  Replacing the '" + fieldName + "' (" + fieldId + ") BASE field with blank (Submission does not exist).");
            } else {
               String fieldValue = submission.getFieldValue(fieldId);
               if(fieldValue == null || "".equals(fieldValue)) {
                  logger.trace("  Replacing the '" + fieldName + "' (" + fieldId + ") BASE field with blank (value is empty).");                  
               } else {
                  sb.append(fieldValue);
               }
            }
         } else {
            // An unknown type aborts the whole call, so no partly replaced text is returned.
            throw new RuntimeException("The FLD type '" + fieldType + "' was not recognized.  Please use 'BASE' or 'ANSWER'.");
         }
         lastPosition = matcher.end();
      }
      // Appends the text after the last tag, or all of it when no tag matched.
      sb.append(value.substring(lastPosition));
      return sb.toString();
   }

   /**
    * Returns null when no entry is wrapped, unlike getId and the other getters, which read the
    * entry directly.
    */
   public String getFieldValue(String id) {
      String value = null;
      if(this.entry != null) {
         value = this.entry.getEntryFieldValue(id);
      }
      return value;
   }

   public String getId() { return this.entry.getEntryFieldValue(FIELDID_ID); }
   public String getTemplateId() { return this.entry.getEntryFieldValue(FIELDID_TEMPLATE_ID); }
   public String getTemplateName() { return this.entry.getEntryFieldValue(FIELDID_TEMPLATE_NAME); }
   public Answer getAnswerById(String id) { return this.getAnswerIdMap().get(id); }
   public Answer getAnswerByName(String name) { return this.getAnswerNameMap().get(name); }

   /**
    * Keys by question instance id in answer order; if two answers share a question id, the later
    * one wins.
    */
   public Map<String,Answer> getAnswerIdMap() {
      if(this.answerIdMap == null) {
         this.answerIdMap = new LinkedHashMap<String,Answer>();
         for(Answer answer : this.getAnswers()) {
            this.answerIdMap.put(answer.getQuestionInstanceId(), answer);
         }
      }
      return this.answerIdMap;
   }

   // TODO - Implement this
   public Map<String,Answer> getAnswerNameMap() {
      throw new UnsupportedOperationException("Not implemented.");
   }

   /**
    * Any failure is rethrown unchecked and leaves answers null, so the next call asks the cache
    * again.
    */
   public List<Answer> getAnswers() {
      if(this.answers == null) {
         try {
            this.answers = AnswerCache.getAnswers(this.getTemplateId(), this.getId());
         } catch(Exception e) {
            throw new RuntimeException("Unable to retrieve the submission answers.", e);
         }
      }
      return this.answers;
   }
}
