package com.kd.ksr.beans;

import com.kd.arsHelpers.SimpleEntry;

/**
 * Read-only view over one entry of the attribute type/instance join form; every getter reads a
 * field by its id and returns whatever the entry holds for it.
 */
public class TemplateAttribute {
  /**
   * Name of the form whose entries this class is built from; the field ids below belong to that
   * form.
   */
  public final static String FORM_NAME = "KS_ATT_AttributeTypeInstanceJoin";

  public final static String FIELDID_ALLOW_MULTIPLE =  "710000058";
  public final static String FIELDID_ATT_DATA_TYPE   =  "710000001";
  public final static String FIELDID_ATT_TYPE_ID =  "710000012";
  public final static String FIELDID_ATT_TYPE_NAME =   "710000074";
  /**
   * Field ids here are strings, not numbers, because SimpleEntry looks values up by string id.
   */
  public final static String FIELDID_ATT_TYPE_INSTANCE_ID =  "179";
  public final static String FIELDID_ATT_INSTANCE_STATUS  = "7";
  public final static String FIELDID_INSTANCE_ID =  "710000010";
  public final static String FIELDID_MODIFIED_DATE =  "6";
  public final static String FIELDID_PARENT =  "710000011";
  public final static String FIELDID_PARENT_INSTANCE_ID =  "710000078";
  public final static String FIELDID_VALUE_ATTACHMENT =  "710000009";
  public final static String FIELDID_VALUE_CHARACTER =  "710000040";
  public final static String FIELDID_VALUE_CURRENCY =  "710000041";
  public final static String FIELDID_VALUE_DATE =  "710000043";
  public final static String FIELDID_VALUE_DATETIME =  "710000042";
  public final static String FIELDID_VALUE_DECIMAL =  "710000044";
  public final static String FIELDID_VALUE_INTEGER =  "710000046";
  public final static String FIELDID_VALUE_REAL =  "710000047";
  public final static String FIELDID_VALUE_TIME =  "710000051";
  public final static String FIELDID_VALUE_VIEWER =  "710000073";

  private SimpleEntry entry;

  /**
   * Constructor.
   * @param entry 
   */
  public TemplateAttribute(SimpleEntry entry) {
    // The entry is kept as given, so later changes to it show through every getter.
    this.entry = entry;
  }

  /**
   * Get the entry.
   * @return
   */
  public SimpleEntry getEntry() {
    return entry;
  }

  /**
   * Get the allow multiple field value.
   * @return
   */
  public String getAllowMultiple() {
    return entry.getEntryFieldValue(FIELDID_ALLOW_MULTIPLE);
  }

  /**
   * Get the attribute data type field value.
   * @return
   */
  public String getAttributeDataType() {
    return entry.getEntryFieldValue(FIELDID_ATT_DATA_TYPE);
  }

  /**
   * Get the attribute type id field value.
   * @return
   */
  public String getAttributeTypeId() {
    return entry.getEntryFieldValue(FIELDID_ATT_TYPE_ID);
  }

  /**
   * Get the attribute type name field value.
   * @return
   */
  public String getAttributeTypeName() {
    return entry.getEntryFieldValue(FIELDID_ATT_TYPE_NAME);
  }

  /**
   * Get the attribute type instance id value.
   * @return
   */
  public String getAttributeTypeInstanceId() {
    return entry.getEntryFieldValue(FIELDID_ATT_TYPE_INSTANCE_ID);
  }

  /**
   * Get the instance id field value.
   * @return
   */
  public String getInstanceId() {
    return entry.getEntryFieldValue(FIELDID_INSTANCE_ID);
  }

  /**
   * Get the modified date field value.
   * @return
   */
  public String getModifiedDate() {
    return entry.getEntryFieldValue(FIELDID_MODIFIED_DATE);
  }

  /**
   * Get the parent field value.
   * @return
   */
  public String getParent() {
    return entry.getEntryFieldValue(FIELDID_PARENT);
  }

  /**
   * Get the parent instance id field value.
   * @return
   */
  public String getParentInstanceId() {
    return entry.getEntryFieldValue(FIELDID_PARENT_INSTANCE_ID);
  }

  /**
   * Get the value viewer field value.
   * @return
   */
  public String getValueViewer() {
    return entry.getEntryFieldValue(FIELDID_VALUE_VIEWER);
  }

  /**
   * Get the value field value as appropriate for the attribute data type.
   * @return
   */
  public String getValue() {
    String value = "";
    // A null data type throws NullPointerException at the first equals call below.
    String dataType = this.getAttributeDataType();
    // Matching is exact and case-sensitive; "Date/Time" must be tested as its own label, separate
    // from "Date".
    if (dataType.equals("Character")) {
      value = this.getValueCharacter();
    }
    else  if (dataType.equals("Date/Time")) {
      value = this.getValueDateTime();
    }
    else  if (dataType.equals("Date")) {
      value = this.getValueDate();
    }
    else  if (dataType.equals("Integer")) {
      value = this.getValueInteger();
    }
    else  if (dataType.equals("Decimal")) {
      value = this.getValueDecimal();
    }
    else  if (dataType.equals("Real Number")) {
      value = this.getValueReal();
    }
    else  if (dataType.equals("Time")) {
      value = this.getValueTime();
    }
    else  if (dataType.equals("Attachment")) {
      value = this.getValueAttachment();
    }
    else  if (dataType.equals("Currency")) {
      value = this.getValueCurrency();
    }
    // An unrecognised data type, including one that no getter maps, returns the empty string
    // rather than null.
    return value;
  }

  /**
   * Gets the value attachment field value.
   * @return
   */
  private String getValueAttachment() {
    return entry.getEntryFieldValue(FIELDID_VALUE_ATTACHMENT);
  }

  /**
   * Gets the value character field value.
   * @return
   */
  private String getValueCharacter() {
    return entry.getEntryFieldValue(FIELDID_VALUE_CHARACTER);
  }

  /**
   * Gets the value currency field value.
   * @return
   */
  private String getValueCurrency() {
    return entry.getEntryFieldValue(FIELDID_VALUE_CURRENCY);
  }

  /**
   * Gets the value date field value.
   * @return
   */
  private String getValueDate() {
    return entry.getEntryFieldValue(FIELDID_VALUE_DATE);
  }

  /**
   * Gets the value date/time field value.
   * @return
   */
  private String getValueDateTime() {
    return entry.getEntryFieldValue(FIELDID_VALUE_DATETIME);
  }

  /**
   * Gets the value decimal field value.
   * @return
   */
  private String getValueDecimal() {
    return entry.getEntryFieldValue(FIELDID_VALUE_DECIMAL);
  }

  /**
   * Gets the value integer field value.
   * @return
   */
  private String getValueInteger() {
    return entry.getEntryFieldValue(FIELDID_VALUE_INTEGER);
  }

  /**
   * Gets the value real field value.
   * @return
   */
  private String getValueReal() {
    return entry.getEntryFieldValue(FIELDID_VALUE_REAL);
  }

  /**
   * Gets the value time field value.
   * @return
   */
  private String getValueTime() {
    return entry.getEntryFieldValue(FIELDID_VALUE_TIME);
  }
}
