/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.remedy.arsys.api;

public class StatusInfo {
    public long getMessageNum() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public String getMessageText() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public String getAppendedText() { throw new UnsupportedOperationException("stand-in: not yet"); }
}
