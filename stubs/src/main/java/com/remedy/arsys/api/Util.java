/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.remedy.arsys.api;

public class Util {
    public static ServerInfo[] ARGetServerInfo(ARServerUser context, int[] requestList) throws ARException { throw new UnsupportedOperationException("stand-in: not yet"); }
    public static void ARGetEntryBlob(ARServerUser context, NameID schema, EntryID entryId, FieldID fieldId, AttachmentInfo loc) throws ARException { throw new UnsupportedOperationException("stand-in: not yet"); }
    public static String ARExport(ARServerUser context, StructItemInfo[] items, NameID displayTag, int vuiType, Object lockInfo) throws ARException { throw new UnsupportedOperationException("stand-in: not yet"); }
    public static void ARSetSessionConfiguration(ARServerUser context, int variableId, Value value) throws ARException { throw new UnsupportedOperationException("stand-in: not yet"); }
}
