/*
 * Wraps one survey-template entry, reading its fields on each call, and keeps a separate list of
 * TemplateAttribute objects that callers fill through setAttributes. The attribute lookups scan
 * that list in insertion order by attribute type name, and the lock getters sort the lockable
 * field into manual, automatic or not lockable.
 */
package com.kd.ksr.beans;

import com.kd.arsHelpers.SimpleEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A survey template.
 *
 */
public class Template {
   public static final String FORM_NAME = "KS_SRV_SurveyTemplate";
   public static final String FIELDID_DISPLAY_NAME = "700002298";
   public static final String FIELDID_INSTANCE_ID = "179";
   public static final String FIELDID_NAME = "700001000";
   public static final String FIELDID_REQUEST_ID = "1";
   public static final String FIELDID_MODIFIED_DATE = "6";
   public static final String FIELDID_DATASET = "700000829";
   public static final String FIELDID_APPLICATION = "700036000";
   public static final String FIELDID_CATEGORY = "600000500";
   public static final String FIELDID_CATEGORY_ID = "700001923";
   public static final String FIELDID_LOCKABLE = "700002455";
   public static final String FIELDID_LOCK_EXPIRATION = "700002456";
   public static final String FIELDID_UNLOCKABLE_BY = "700002457";
   public static final String FIELDID_LOCKABLE_BY = "700002458";
   private SimpleEntry entry;
   /**
    * Set to an empty list in the constructor, so lookups before setAttributes find nothing rather
    * than failing.
    */
   private ArrayList<TemplateAttribute> attributes = null;

   public Template(SimpleEntry entry) {
      this.entry = entry;
      attributes = new ArrayList<TemplateAttribute>();
   }

   public SimpleEntry getEntry() { return this.entry; }
   public String getDisplayName() { return this.entry.getEntryFieldValue(FIELDID_DISPLAY_NAME); }
   public String getInstanceId() { return this.entry.getEntryFieldValue(FIELDID_INSTANCE_ID); }
   public String getModifiedDate() { return this.entry.getEntryFieldValue(FIELDID_MODIFIED_DATE); }
   public String getName() { return this.entry.getEntryFieldValue(FIELDID_NAME); }
   public String getRequestId() { return this.entry.getEntryFieldValue(FIELDID_REQUEST_ID); }
   public String getDataSet() { return this.entry.getEntryFieldValue(FIELDID_DATASET); }
   public String getApplication() { return this.entry.getEntryFieldValue(FIELDID_APPLICATION); }
   public String getCategory() { return this.entry.getEntryFieldValue(FIELDID_CATEGORY); }
   public String getCategoryId() { return this.entry.getEntryFieldValue(FIELDID_CATEGORY_ID); }

   /**
    * Appends rather than replaces: calling it twice with the same array keeps both copies, so
    * getAttributeValuesByType then returns each value twice. A null array throws
    * NullPointerException at attributes.length.
    */
   public void setAttributes(SimpleEntry[] attributes) {
      for(int i = 0; i < attributes.length; i++) {
         this.attributes.add(new TemplateAttribute(attributes[i]));
      }
   }

   /**
    * Returns the live list, so changes made through it are seen by the lookups below.
    */
   public ArrayList<TemplateAttribute> getAttributes() {
      return this.attributes;
   }

   /**
    * Collects every value whose type name equals typeName, in the order added; no match gives an
    * empty list, never null.
    */
   public List<String> getAttributeValuesByType(String typeName) {
      List<String> values = new ArrayList<String>();
      for(Iterator<TemplateAttribute> it = this.attributes.iterator(); it.hasNext(); ) {
         TemplateAttribute att = it.next();
         if(att.getAttributeTypeName().equals(typeName)) {
            values.add(att.getValue());
         }
      }
      return values;
   }

   /**
    * Returns only the first match in the order added, or null when none matches.
    */
   public String getAttributeValueByType(String typeName) {
      String value = null;
      for(Iterator<TemplateAttribute> it = this.attributes.iterator(); it.hasNext(); ) {
         TemplateAttribute att = it.next();
         if(att.getAttributeTypeName().equals(typeName)) {
            value = att.getValue();
            break;
         }
      }
      return value;
   }

   public String getLockable() { return this.entry.getEntryFieldValue(FIELDID_LOCKABLE); }
   /**
    * Case-insensitive, so "Manual" and "MANUAL" both count; a null field gives false.
    */
   public boolean isManualLockable() { return "manual".equalsIgnoreCase(this.getLockable()); }
   public boolean isAutoLockable() { return "automatic".equalsIgnoreCase(this.getLockable()); }
   /**
    * Any value other than manual or automatic, including null, means not lockable.
    */
   public boolean isLockable() { return this.isAutoLockable() || this.isManualLockable(); }
   public String getLockExpiration() { return this.entry.getEntryFieldValue(FIELDID_LOCK_EXPIRATION); }
   public String getLockableBy() { return this.entry.getEntryFieldValue(FIELDID_LOCKABLE_BY); }
   public String getUnlockableBy() { return this.entry.getEntryFieldValue(FIELDID_UNLOCKABLE_BY); }
}
