/*
 * Stand-in for the AR System Java API: AttachmentInfo, an attachment's file name and the path of
 * a local file (the file to store when written; the file to write by Util.ARGetEntryBlob).
 */
package com.remedy.arsys.api;

public class AttachmentInfo {
    private final String name;
    private final long origSize;
    String value;

    public AttachmentInfo(String name, long origSize, long compSize, String value) {
        this.name = name;
        this.origSize = origSize;
        this.value = value;
    }

    public void setValue(String filePath) {
        this.value = filePath;
    }

    public String getName() {
        return name;
    }
}
