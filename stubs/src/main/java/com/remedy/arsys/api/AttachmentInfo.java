/*
 * Stand-in for the AR System Java API: AttachmentInfo, an attachment's file name and the path of
 * a local file (the file to store when written; the file to write by Util.ARGetEntryBlob). One
 * read from a server also holds the bytes, so that it can be written as it is into another entry
 * or server (TemplateMigration copies entries so).
 */
package com.remedy.arsys.api;

public class AttachmentInfo {
    private final String name;
    private final long origSize;
    String value;
    /** The bytes, when read from a server; stored when no file is named. */
    byte[] data;

    /**
     * compSize is dropped, unlike the real class.
     */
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
