/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.remedy.arsys.api;

public class ARException extends Exception {
    public ARException(String message) { super(message); }
    public StatusInfo[] getLastStatus() { throw new UnsupportedOperationException("stand-in: not yet"); }
}
