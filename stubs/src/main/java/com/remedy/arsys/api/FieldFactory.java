/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.remedy.arsys.api;

public class FieldFactory {
    public static FieldFactory getFactory() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public Field findByKey(ARServerUser context, FieldKey key, FieldCriteria criteria) throws ARException { throw new UnsupportedOperationException("stand-in: not yet"); }
}
