/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.remedy.arsys.api;

public class FieldID {
    public static final FieldID AR_CORE_STATUS = null;
    public FieldID(long id) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public long getValue() { throw new UnsupportedOperationException("stand-in: not yet"); }
}
