/*
 * Copies six values of one branching-option entry into fields when constructed, after which the
 * bean no longer reads the entry: setters change only the bean, and later changes to the entry are
 * not seen. fieldIds lists the same six ids the constructor reads, in the constructor's order.
 */
package com.kd.ksr.beans;

import com.kd.arsHelpers.SimpleEntry;

/**
 * A branching option from a page to a next page, guarded by a qualification.
 *
 */
public class PageBranchOption {
   public static final String FORM_NAME = "KS_SRV_PageBranchingOptions";
   public static final String FIELDID_TEMPLATE_ID = "700000800";
   public static final String FIELDID_ORDER_INDEX = "700001211";
   public static final String FIELDID_NEXT_PAGE_INSTANCE_ID = "700002304";
   public static final String FIELDID_PAGE_INSTANCE_ID = "700002303";
   public static final String FIELDID_QUALIFICATION = "700001690";
   public static final String FIELDID_RUN_WHEN = "700072018";
   public static final String[] fieldIds = new String[] {
         FIELDID_TEMPLATE_ID, FIELDID_ORDER_INDEX, FIELDID_NEXT_PAGE_INSTANCE_ID
      , FIELDID_PAGE_INSTANCE_ID, FIELDID_QUALIFICATION, FIELDID_RUN_WHEN
   };
   private String templateId;
   private String orderIndex;
   private String nextPageInstanceId;
   private String pageInstanceId;
   private String qualification;
   private String runWhen;

   /**
    * Each value is read once here from entry, which must be non-null. orderIndex is kept as a
    * string, so comparing two of them orders by text, e.g. "10" sorts before "9".
    */
   public PageBranchOption(SimpleEntry entry) {
      this.templateId = entry.getEntryFieldValue(FIELDID_TEMPLATE_ID);
      this.orderIndex = entry.getEntryFieldValue(FIELDID_ORDER_INDEX);
      this.nextPageInstanceId = entry.getEntryFieldValue(FIELDID_NEXT_PAGE_INSTANCE_ID);
      this.pageInstanceId = entry.getEntryFieldValue(FIELDID_PAGE_INSTANCE_ID);
      this.qualification = entry.getEntryFieldValue(FIELDID_QUALIFICATION);
      this.runWhen = entry.getEntryFieldValue(FIELDID_RUN_WHEN);
   }

   public String getNextPageInstanceId() { return this.nextPageInstanceId; }
   public void setNextPageInstanceId(String nextPageId) { this.nextPageInstanceId = nextPageId; }
   public String getOrderIndex() { return this.orderIndex; }
   public void setOrderIndex(String order) { this.orderIndex = order; }
   public String getPageInstanceId() { return this.pageInstanceId; }
   public void setPageInstanceId(String pageInstanceId) { this.pageInstanceId = pageInstanceId; }
   /**
    * The qualification is held as plain text; nothing in this class evaluates it.
    */
   public String getQualification() { return this.qualification; }
   public void setQualification(String qual) { this.qualification = qual; }
   public String getRunWhen() { return this.runWhen; }
   public void setRunWhen(String when) { this.runWhen = when; }
   public String getTemplateId() { return this.templateId; }
   public void setTemplateId(String surveyInstanceId) { this.templateId = surveyInstanceId; }
}
