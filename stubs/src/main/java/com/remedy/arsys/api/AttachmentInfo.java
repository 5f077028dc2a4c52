/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.remedy.arsys.api;

public class AttachmentInfo {
    public AttachmentInfo(String name, long origSize, long compSize, String value) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setValue(String filePath) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public String getName() { throw new UnsupportedOperationException("stand-in: not yet"); }
}
