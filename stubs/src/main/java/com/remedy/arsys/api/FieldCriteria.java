/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.remedy.arsys.api;

public class FieldCriteria {
    public void setRetrieveAll(boolean retrieveAll) { throw new UnsupportedOperationException("stand-in: not yet"); }
}
