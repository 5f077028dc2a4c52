package com.kd.kineticSurvey.migration;

import com.kd.arsHelpers.SimpleEntry;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sorts source records against destination records by a key field into create, update and delete
 * lists. Lists hold SimpleEntry objects, and every record in both lists must come from the same
 * form (schema name compared ignoring case).
 */
public class FormComparison {

    private String keyFieldId;
    private List sourceFormRecords;
    private List destinationFormRecords;
    private UpdatedRecords updatedRecords;

    public FormComparison(List sourceFormRecords, List destinationFormRecords, String keyFieldId) {
        this.sourceFormRecords = sourceFormRecords;

        // A null destination list is replaced by an empty one, so every source record becomes a
        // create and nothing is deleted.
        if (destinationFormRecords == null){
            this.destinationFormRecords = new ArrayList();
        }else{
            this.destinationFormRecords = destinationFormRecords;
        }
        this.keyFieldId = keyFieldId;

    }

    public void setNewFormRecords(List newFormRecords) {
        this.sourceFormRecords = newFormRecords;
    }

    public void setExistingFormRecords(List existingFormRecords) {
        this.destinationFormRecords = existingFormRecords;
    }

    public void setKeyFieldId(String keyFieldId) {
        this.keyFieldId = keyFieldId;
    }

    public List getNewFormRecords() {
        return sourceFormRecords;
    }

    public List getExistingFormRecords() {
        return destinationFormRecords;
    }

    public String getKeyFieldId() {
        return keyFieldId;
    }
    
    /**
     * The source list must hold at least one record, or an exception is thrown before any
     * comparison. Each call starts a fresh result and overwrites the entry id and field "1" on
     * every source record.
     */
    public UpdatedRecords buildUpdatedRecords() throws Exception{
        updatedRecords = new UpdatedRecords();
        
        if ((sourceFormRecords==null) || (sourceFormRecords.isEmpty())){
           throw new Exception("New Form Records is empty.  The New Form List must have at least one SimpleEntry");
        }
        
        //First verify the records are from the same form and throw an exception if all entries are not
        if (verifyRecords()) {

            /* Step 2: convert the existing form list to a hash map lookup so
             * we can then put the existing records in the new form list since 
             * we'll need them to do updates later. Set the new record's RID 
             * if there is one...if it isn't there, then it was not in the 
             * existing list and will be a create action.
             */        
            Map keyMapper = generateMapOfExistingIds();    

            String keyId;
            String existingReqId;
        
            Iterator iterator = getNewFormRecords().iterator();
            while (iterator.hasNext()){
                SimpleEntry newRecord = (SimpleEntry)iterator.next();

                //Lookup the current entry in the destination (whether update or create)
                keyId = newRecord.getEntryFieldValue(getKeyFieldId());
                if (keyId == null) {
                    // A source record with no key value is looked up under the empty string. It
                    // matches only a destination record whose key is also empty.
                    keyId = "";
                }

                //get the request id for the current entry and set the field 1
                existingReqId = (String)keyMapper.get(keyId);
                
                // The entry id and field "1" are set even when no match is found. In that case
                // both become null, which marks the record as a create.
                newRecord.setEntryId(existingReqId);
                newRecord.setEntryFieldValue("1", existingReqId);

                if (existingReqId == null || existingReqId.equals("")) {
                    updatedRecords.getRecordsToCreate().add(newRecord);

                }else {
                    updatedRecords.getUpdatedRecords().add(newRecord);
                }
            
                //remove this record from the list so when we're done checking
                //records from the source, what we have left in this list is 
                //the same thing as the records to delete (an empty key too, once matched).
                if (keyId != null) {
                   keyMapper.remove(keyId); 
                }    
            }

            addDeletedItems(keyMapper);
        }
            
        return updatedRecords;
    }

    /**
     * Maps destination key values to entry ids. If two destination records share a key, the later
     * one wins. A null key or null id makes Hashtable.put throw NullPointerException.
     */
    private Map generateMapOfExistingIds() {
        Map myMap = new Hashtable();
        
        Iterator iterator = getExistingFormRecords().iterator();
        while (iterator.hasNext()){
            SimpleEntry tempEntry = (SimpleEntry)iterator.next();
            myMap.put(tempEntry.getEntryFieldValue(getKeyFieldId()), tempEntry.getEntryId());
        }
        
        return myMap;
    }

    private void addDeletedItems(Map keyMapper) {
        //At this point, we should have a map of the destination records left
        //which are no longer in the source data structure which would make 
        //them records to delete.
        Iterator iterator = getExistingFormRecords().iterator();
        while (iterator.hasNext()){
            SimpleEntry checkThisEntry = (SimpleEntry)iterator.next();
            
            // The destination list is walked again rather than the map, so the delete list holds
            // the full SimpleEntry objects in their original order.
            if (keyMapper.containsKey(checkThisEntry.getEntryFieldValue(getKeyFieldId())) ){              
                updatedRecords.getRecordsToDelete().add(checkThisEntry);
            }

        }

    }
    
    
    public void printDifferences(PrintWriter out){
    }
    
    public UpdatedRecords getUpdatedRecords(){
        return updatedRecords;
    }
    
    /**
     * The first source record's schema name is the reference. Both lists are checked against it,
     * and the method only ever returns true, because any mismatch throws instead.
     */
    public boolean verifyRecords() throws Exception {
        //First verify the records are from the same form and throw an exception if all entries are not

        String firstForm = ((SimpleEntry) getNewFormRecords().get(0)).getSchemaName();

        Iterator iterator = getNewFormRecords().iterator();
        SimpleEntry entry;
        
        while (iterator.hasNext()) {
            entry = (SimpleEntry)iterator.next();
            if (!entry.getSchemaName().equalsIgnoreCase(firstForm)) {
                throw new Exception("An entry in the list does not match the others.  All entries must be from the same form. First=" + firstForm + " Other=" + entry.getSchemaName());
            }
        }

        iterator = getExistingFormRecords().iterator();
        while (iterator.hasNext()) {
        	entry = (SimpleEntry)iterator.next();
            if (!entry.getSchemaName().equalsIgnoreCase(firstForm)) {
                throw new Exception("An entry in the list does not match the others.  All entries must be from the same form. First=" + firstForm + " Other=" + entry.getSchemaName());
            }
        }

        
        return true;
    }
}
