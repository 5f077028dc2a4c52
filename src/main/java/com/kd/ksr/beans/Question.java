/*
 * Wraps one page-question entry and answers questions about its default value from the wrapped
 * fields on each call, so results follow later changes to the entry. The default flags build on
 * each other: useDataSourceDefault and useLocalDefault are true only when hasDynamicDefault is
 * true.
 */
package com.kd.ksr.beans;

import com.kd.arsHelpers.SimpleEntry;

/**
 * A question that can be associated to a page.
 *
 */
public class Question {
   public static final String FORM_NAME = "KS_SRV_PageQuestions";
   public static final String FIELDID_NAME = "700001833";
   public static final String FIELDID_DATATYPE = "700000002";
   public static final String FIELDID_DEFAULT_VALUE = "700001832";
   public static final String FIELDID_FIELD_MAP_NUMBER = "700001123";
   public static final String FIELDID_INSTANCE_ID = "179";
   public static final String FIELDID_PAGE_INSTANCE_ID = "700002303";
   public static final String FIELDID_QUESTION_CHOICE_ID = "700000856";
   public static final String FIELDID_STYLE = "700000004";
   public static final String FIELDID_TEMPLATE_INSTANCE_ID = "700000850";
   public static final String FIELDID_USE_ADVANCE_DEFAULT = "700005001";
   public static final String FIELDID_USE_DATA_SOURCE_DEFAULT = "710060709";
   /**
    * Protected, so subclasses, including those in other packages, can read the entry directly.
    */
   protected SimpleEntry entry;

   public Question(SimpleEntry entry) {
      this.entry = entry;
   }

   public SimpleEntry getEntry() { return this.entry; }
   public String getId() { return this.entry.getEntryFieldValue(FIELDID_INSTANCE_ID); }
   public String getName() { return this.entry.getEntryFieldValue(FIELDID_NAME); }
   public String getDefault() { return this.entry.getEntryFieldValue(FIELDID_DEFAULT_VALUE); }
   public String getStyle() { return this.entry.getEntryFieldValue(FIELDID_STYLE); }
   public String getType() { return this.entry.getEntryFieldValue(FIELDID_DATATYPE); }

   /**
    * A default made only of whitespace counts as absent: "  " trims to length 0 and gives false,
    * while " x " gives true.
    */
   public boolean hasDefault() {
      return (this.getDefault() != null && this.getDefault().trim().length() > 0);
   }

   /**
    * Matches only the exact text "True"; "true" or "TRUE" gives false, as does null.
    */
   public boolean hasDynamicDefault() {
      return "True".equals(this.entry.getEntryFieldValue(FIELDID_USE_ADVANCE_DEFAULT));
   }

   /**
    * Also requires the exact text "Yes" in the data-source field; "yes" gives false.
    */
   public boolean useDataSourceDefault() {
      return this.hasDynamicDefault() && "Yes".equals(this.entry.getEntryFieldValue(FIELDID_USE_DATA_SOURCE_DEFAULT));
   }

   public boolean useLocalDefault() {
      // True when the question has a dynamic default and no choice id (the field empty or not set).
      return this.hasDynamicDefault() && (this.entry.getEntryFieldValue(FIELDID_QUESTION_CHOICE_ID) == null
            || this.entry.getEntryFieldValue(FIELDID_QUESTION_CHOICE_ID).equals(""));
   }
}
