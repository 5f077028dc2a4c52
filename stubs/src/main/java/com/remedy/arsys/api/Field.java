/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.remedy.arsys.api;

public class Field {
    public FieldID getFieldID() { throw new UnsupportedOperationException("stand-in: not yet"); }
}
