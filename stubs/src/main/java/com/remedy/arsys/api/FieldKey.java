/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.remedy.arsys.api;

public class FieldKey {
    public FieldKey(NameID schema, FieldID field) { throw new UnsupportedOperationException("stand-in: not yet"); }
}
