/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.remedy.arsys.api;

public class Value {
    public Value(int v) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public Value(String v) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public Value(AttachmentInfo v) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public Object getValue() { throw new UnsupportedOperationException("stand-in: not yet"); }
}
