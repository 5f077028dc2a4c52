/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.remedy.arsys.api;

public class ServerInfo {
    public Value getValue() { throw new UnsupportedOperationException("stand-in: not yet"); }
}
