/*
 * Stand-in for the AR System Java API: FieldCriteria, what FieldFactory.findByKey retrieves
 * (the stand-in's Field holds only its id, so every criteria gives the same answer).
 */
package com.remedy.arsys.api;

public class FieldCriteria {
    private boolean retrieveAll;

    public void setRetrieveAll(boolean retrieveAll) {
        this.retrieveAll = retrieveAll;
    }
}
