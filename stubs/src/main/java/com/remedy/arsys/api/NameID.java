/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.remedy.arsys.api;

public class NameID {
    public NameID(String name) { throw new UnsupportedOperationException("stand-in: not yet"); }
}
