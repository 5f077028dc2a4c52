package com.kd.ksr.beans;

import com.kd.arsHelpers.SimpleEntry;

import java.util.Arrays;
import java.util.List;

/**
 * A page that belongs to a Template.
 *
 */
public class Page {
   /**
    * Page and PageBranchOption share ids for the template field (700000800) and the ordering field
    * (700001211).
    */
   public static final String FORM_NAME = "KS_SRV_ContentsElementHTML";
   public static final String FIELDID_INSTANCE_ID = "179";
   public static final String FIELDID_MODIFIED_DATE = "6";
   public static final String FIELDID_NAME = "1002";
   public static final String FIELDID_REQUEST_ID = "1";
   public static final String FIELDID_TEMPLATE_INSTANCE_ID = "700000800";
   public static final String FIELDID_PAGE_TYPE = "700002307";
   public static final String FIELDID_PREVIOUS_PAGE_ENABLED = "700002407";
   public static final String FIELDID_SORT_ORDER = "700001211";
   public static final String FIELDID_CLEAR_ANSWERS = "700002408";
   public static final String FIELDID_PROCESS_CUSTOM_LOGIC = "700060522";
   private SimpleEntry entry;
   /**
    * The empty arrays are only defaults; the constructor overwrites all three, so passing null
    * leaves a null array in place.
    */
   private PageBranchOption[] pageBranchOptions = new PageBranchOption[0];
   private SimpleEntry[] dynamicTextElements = new SimpleEntry[0];
   private SimpleEntry[] pageQuestions = new SimpleEntry[0];

   /**
    * Builds a simple page.
    *
    * @param entry  the data of the base page.
    * @param pageBranchOptions  the page branches associated to the page.
    * @param pageQuestions  the questions associated with this page.
    * @param dynamicTextElements  the dynamic text elements associated with this page.
    */
   public Page(SimpleEntry entry, PageBranchOption[] pageBranchOptions, SimpleEntry[] pageQuestions, SimpleEntry[] dynamicTextElements) {
      // The arrays are kept by reference, not copied.
      this.entry = entry;
      this.pageBranchOptions = pageBranchOptions;
      this.pageQuestions = pageQuestions;
      this.dynamicTextElements = dynamicTextElements;
   }

   /**
    * Returns the page details.
    *
    * @return the page details.
    */
   public SimpleEntry getEntry() { return this.entry; }

   /**
    * Returns the page instance identifier.
    *
    * @return the page instance identifier.
    */
   public String getInstanceId() { return this.entry.getEntryFieldValue(FIELDID_INSTANCE_ID); }

   /**
    * Returns the page modified date.
    *
    * @return the page modified date.
    */
   public String getModifiedDate() { return this.entry.getEntryFieldValue(FIELDID_MODIFIED_DATE); }

   /**
    * Returns the page name.
    *
    * @return the page name.
    */
   public String getName() { return this.entry.getEntryFieldValue(FIELDID_NAME); }

   /**
    * Returns the flag designating it would allow going to a previous page.
    *
    * @return the flag designating it would allow going to a previous page.
    */
   public String getPreviousPageEnabled() { return this.entry.getEntryFieldValue(FIELDID_PREVIOUS_PAGE_ENABLED); }

   /**
    * Returns the page request identifier.
    *
    * @return the page request identifier.
    */
   public String getRequestId() { return this.entry.getEntryFieldValue(FIELDID_REQUEST_ID); }

   /**
    * Returns the template identifier that contains the page.
    *
    * @return the template identifier that contains the page.
    */
   public String getTemplateInstanceId() { return this.entry.getEntryFieldValue(FIELDID_TEMPLATE_INSTANCE_ID); }

   /**
    * Returns the page type.
    *
    * @return the page type
    */
   public String getPageType() { return this.entry.getEntryFieldValue(FIELDID_PAGE_TYPE); }

   /**
    * Returns the order this page displays.
    *
    * @return the order this page displays.
    */
   public int getSortOrder() {
      // Throws NumberFormatException when the sort order field is empty or not numeric.
      return Integer.parseInt(this.entry.getEntryFieldValue(FIELDID_SORT_ORDER));
   }

   /**
    * Returns a flag designating whether this page should clear answers.
    *
    * @return a flag designating whether this page should clear answers.
    */
   public boolean isClearAnswers() {
      boolean value = false;
      String clearAnswers = this.entry.getEntryFieldValue(FIELDID_CLEAR_ANSWERS);
      // Any non-empty value counts as true, including text such as "No"; only null or an empty
      // string gives false.
      if(clearAnswers != null && clearAnswers.length() > 0) {
         value = true;
      }
      return value;
   }

   /**
    * Returns a flag that designates whether this page has custom logic
    * that should be processed.
    *
    * @return a flag that designates whether this page has custom logic
    *            that should be processed.
    */
   public boolean isProcessCustomLogic() {
      boolean value = false;
      String processQuestions = this.entry.getEntryFieldValue(FIELDID_PROCESS_CUSTOM_LOGIC);
      // Same rule as isClearAnswers: any non-empty value means true.
      if(processQuestions != null && processQuestions.length() > 0) {
         value = true;
      }
      return value;
   }

   /**
    * Returns the branching options tied to this page.
    *
    * @return the branching options tied to this page.
    */
   public PageBranchOption[] getPageBranchOptions() {
      return this.pageBranchOptions;
   }

   /**
    * Returns the branching options tied to this page.
    *
    * @return the branching options tied to this page.
    */
   public List<PageBranchOption> getPageBranchOptionsList() {
      // The returned list is backed by the array, so a set on the list changes the page's array.
      return Arrays.asList(this.pageBranchOptions);
   }

   /**
    * Returns the page question based on the question id.
    *
    * @param questionInstanceId  the question instance id.
    * @return the page question from the list of page questions associated to
    *            this page or null.
    */
   public SimpleEntry getPageQuestion(String questionInstanceId) {
      // Returns the first match. If a question row has no instance id, id.equals throws a
      // NullPointerException, so every row needs that field.
      SimpleEntry result = null;
      for(SimpleEntry entry: this.pageQuestions) {
        String id = entry.getEntryFieldValue(Question.FIELDID_INSTANCE_ID);
        if(id.equals(questionInstanceId)) {
            result = entry;
            break;
         }
      }
      return result;
   }

   /**
    * Returns the page questions.
    *
    * @return the page questions.
    */
   public SimpleEntry[] getPageQuestions() {
      return this.pageQuestions;
   }

   /**
    * Returns the page questions.
    *
    * @return the page questions.
    */
   public List<SimpleEntry> getPageQuestionsList() {
      return Arrays.asList(this.pageQuestions);
   }

   /**
    * Returns the dynamic text fields configured for the page, may be empty.
    *
    * @return the dynamic text fields configured for the page.
    */
   public SimpleEntry[] getDynamicTextElements() {
      return this.dynamicTextElements;
   }

   /**
    * Returns the dynamic text fields configured for the page, may be empty.
    *
    * @return the dynamic text fields configured for the page.
    */
   public List<SimpleEntry> getDynamicTextElementsList() {
      return Arrays.asList(this.dynamicTextElements);
   }
}
