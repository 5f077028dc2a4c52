/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.remedy.arsys.api;

public class EntryItem {
    public FieldID getFieldID() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public Value getValue() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setValue(FieldID fieldId, Value value) { throw new UnsupportedOperationException("stand-in: not yet"); }
}
