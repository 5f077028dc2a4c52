package com.kd.kineticSurvey.beans;

import com.kd.arsHelpers.SimpleEntry;

/**
 * This class is designed to manage the attribute instance fields associated
  * with a particular attribute instance.
 */
public class AttributeInstance
{
    
    /** field IDs */
    private String ID = "1";
    private String SUBMITTER = "2";
    private String CREATE_DATE = "3";
    private String MODIFIED_DATE = "6";
    private String STATUS = "7";
    
    /**
     * Field IDs below are passed to SimpleEntry.getEntryFieldValue as lookup keys; changing one
     * makes its property read from a different field of the entry.
     */
    private String INSTANCE_ID = "179";
    private String TYPE_NAME = "710000069";
    private String TYPE_INSTANCE_ID = "710000012";
    private String PARENT_INSTANCE_ID = "710000078";
    private String OPERATION_ID = "490000700";
    private String DATA_TYPE = "710000001";

    /**
     * VALUE_VIEWER and CHARACTER_VALUE are read like the others, so a missing field in the entry
     * simply yields whatever getEntryFieldValue returns for it.
     */
    private String VALUE_VIEWER = "710000073";
    private String CHARACTER_VALUE = "710000040";

    /** fields for the type (type instance) */
    private String id;
    private String status;
    private String submitter;
    private String createDate;
    private String modifiedDate;
    private String instanceId;

    /**
     * Every property is a raw String from the entry; no parsing or validation happens here, so
     * dates and IDs keep the entry's own text form.
     */
    private String typeName;
    private String typeInstanceId;
    private String parentInstanceId;
    private String operationId;
    private String dataType;
    private String valueViewer;
    private String characterValue;

    /**
     * Constructor
     */
    public AttributeInstance( SimpleEntry aiEntry )
    {
        // A null entry is accepted and leaves every property null, so callers must expect null
        // from any getter when the bean was built without an entry.
        if( aiEntry!=null )
        {
            // Each property is read from its own field ID; the order of these reads has no effect
            // because they only copy values out of the entry.
            id = aiEntry.getEntryFieldValue(ID);
            status = aiEntry.getEntryFieldValue(STATUS);
            submitter = aiEntry.getEntryFieldValue(SUBMITTER);
            createDate = aiEntry.getEntryFieldValue(CREATE_DATE);
            modifiedDate = aiEntry.getEntryFieldValue(MODIFIED_DATE);
            instanceId = aiEntry.getEntryFieldValue(INSTANCE_ID);
            typeName = aiEntry.getEntryFieldValue(TYPE_NAME);
            typeInstanceId = aiEntry.getEntryFieldValue(TYPE_INSTANCE_ID);
            parentInstanceId = aiEntry.getEntryFieldValue(PARENT_INSTANCE_ID);
            operationId = aiEntry.getEntryFieldValue(OPERATION_ID);
            dataType = aiEntry.getEntryFieldValue(DATA_TYPE);
            valueViewer = aiEntry.getEntryFieldValue(VALUE_VIEWER);
            characterValue = aiEntry.getEntryFieldValue(CHARACTER_VALUE);
        }        
    }


    /**
     * Gets the createDate
     * @return Returns a String
     */
    public String getCreateDate()
    {
        return createDate;
    }
    /**
     * Sets the createDate
     * @param createDate The createDate to set
     */
    public void setCreateDate( String createDate )
    {
        // Setters only change this bean; nothing is written back to the entry it was built from.
        this.createDate = createDate;
    }

    /**
     * Gets the id
     * @return Returns a String
     */
    public String getId()
    {
        return id;
    }
    /**
     * Sets the id
     * @param id The id to set
     */
    public void setId( String id )
    {
        this.id = id;
    }

    /**
     * Gets the instanceId
     * @return Returns a String
     */
    public String getInstanceId()
    {
        return instanceId;
    }
    /**
     * Sets the instanceId
     * @param instanceId The instanceId to set
     */
    public void setInstanceId( String instanceId )
    {
        this.instanceId = instanceId;
    }

    /**
     * Gets the modifiedDate
     * @return Returns a String
     */
    public String getModifiedDate()
    {
        return modifiedDate;
    }
    /**
     * Sets the modifiedDate
     * @param modifiedDate The modifiedDate to set
     */
    public void setModifiedDate( String modifiedDate )
    {
        this.modifiedDate = modifiedDate;
    }

    /**
     * Gets the operationId
     * @return Returns a String
     */
    public String getOperationId()
    {
        return operationId;
    }
    /**
     * Sets the operationId
     * @param operationId The operationId to set
     */
    public void setOperationId( String operationId )
    {
        this.operationId = operationId;
    }

    /**
     * Gets the parentInstanceId
     * @return Returns a String
     */
    public String getParentInstanceId()
    {
        return parentInstanceId;
    }
    /**
     * Sets the parentInstanceId
     * @param parentInstanceId The parentInstanceId to set
     */
    public void setParentInstanceId( String parentInstanceId )
    {
        this.parentInstanceId = parentInstanceId;
    }

    /**
     * Gets the status
     * @return Returns a String
     */
    public String getStatus()
    {
        return status;
    }
    /**
     * Sets the status
     * @param status The status to set
     */
    public void setStatus( String status )
    {
        this.status = status;
    }

    /**
     * Gets the submitter
     * @return Returns a String
     */
    public String getSubmitter()
    {
        return submitter;
    }
    /**
     * Sets the submitter
     * @param submitter The submitter to set
     */
    public void setSubmitter( String submitter )
    {
        this.submitter = submitter;
    }

    /**
     * Gets the typeInstanceId
     * @return Returns a String
     */
    public String getTypeInstanceId()
    {
        return typeInstanceId;
    }
    /**
     * Sets the typeInstanceId
     * @param typeInstanceId The typeInstanceId to set
     */
    public void setTypeInstanceId( String typeInstanceId )
    {
        this.typeInstanceId = typeInstanceId;
    }

    /**
     * Gets the typeName
     * @return Returns a String
     */
    public String getTypeName()
    {
        return typeName;
    }
    /**
     * Sets the typeName
     * @param typeName The typeName to set
     */
    public void setTypeName( String typeName )
    {
        this.typeName = typeName;
    }




    /**
     * Gets the dataType
     * @return Returns a String
     */
    public String getDataType() {
        return dataType;
    }
    /**
     * Sets the dataType
     * @param dataType The dataType to set
     */
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * Gets the valueViewer
     * @return Returns a String
     */
    public String getValueViewer() {
        return valueViewer;
    }
    /**
     * Sets the valueViewer
     * @param vViewer The valueViewer to set
     */
    public void setValueViewer(String vViewer) {
        this.valueViewer = vViewer;
    }

    /**
     * Gets the characterValue
     * @return Returns a String
     */
    public String getCharacterValue() {
        return characterValue;
    }
    /**
     * Sets the characterValue
     * @param cValue The characterValue to set
     */
    public void setCharacterValue(String cValue) {
        this.characterValue = cValue;
    }





}
