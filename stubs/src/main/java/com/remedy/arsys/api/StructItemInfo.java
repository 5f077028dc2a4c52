/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.remedy.arsys.api;

public class StructItemInfo {
    public StructItemInfo(int type, NameID name, Object selectedElements) { throw new UnsupportedOperationException("stand-in: not yet"); }
}
