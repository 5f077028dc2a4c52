package com.kd.ksr.beans;

import com.kd.arsHelpers.SimpleEntry;

/**
 * One item of a data set: a label of the data set and the submission field it maps.
 */
public class DatasetItem {
   /**
    * The form read for data set items, and the IDs of the fields taken from it.
    */
   public static final String FORM_NAME = "KS_SRV_DataSet";
   public static final String FIELDID_DATASET = "700000829";
   public static final String FIELDID_LABEL = "700000810";
   public static final String FIELDID_FIELD_ID = "700000811";
   /**
    * Lists every field the constructor reads.
    */
   public static String[] FIELDS = new String[] {
         FIELDID_DATASET, FIELDID_LABEL, FIELDID_FIELD_ID
   };
   private String dataset;
   private String label;
   private String fieldId;

   /**
    * Keeps the three values returned when the item is built. Later changes to the entry are not
    * seen.
    */
   public DatasetItem(SimpleEntry entry) {
      this.dataset = entry.getEntryFieldValue(FIELDID_DATASET);
      this.label = entry.getEntryFieldValue(FIELDID_LABEL);
      this.fieldId = entry.getEntryFieldValue(FIELDID_FIELD_ID);
   }

   public String getDataset() { return this.dataset; }
   public String getLabel() { return this.label; }
   public String getFieldId() { return this.fieldId; }
}
