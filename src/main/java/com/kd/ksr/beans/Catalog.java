/*
 * Wraps one service-catalog entry and reads its instance id, name, request id and modified date
 * from it on each call, so the getters reflect later changes to the wrapped entry; with a null
 * entry only getEntry can return.
 */
package com.kd.ksr.beans;

import com.kd.arsHelpers.SimpleEntry;

/*
 * Service Catalog
 */
public class Catalog {
   public static final String FORM_NAME = "KS_RQT_ServiceCatalog_base";
   public static final String FIELDID_INSTANCE_ID = "700001923";
   public static final String FIELDID_NAME = "600000500";
   public static final String FIELDID_REQUEST_ID = "1";
   public static final String FIELDID_MODIFIED_DATE = "6";
   private SimpleEntry entry;

   public Catalog(SimpleEntry entry) {
      this.entry = entry;
   }

   public SimpleEntry getEntry() { return entry; }
   public String getInstanceId() { return entry.getEntryFieldValue(FIELDID_INSTANCE_ID); }
   public String getModifiedDate() { return entry.getEntryFieldValue(FIELDID_MODIFIED_DATE); }
   public String getName() { return entry.getEntryFieldValue(FIELDID_NAME); }
   public String getRequestId() { return entry.getEntryFieldValue(FIELDID_REQUEST_ID); }
}
