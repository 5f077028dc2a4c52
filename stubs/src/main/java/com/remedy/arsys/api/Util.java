/*
 * Stand-in for the AR System Java API: Util, the AR server calls the project makes directly
 * (server information, attachment download, form export, session configuration).
 */
package com.remedy.arsys.api;

public class Util {
    /** Server information 4, the version of the stand-in server. */
    public static final String SERVER_VERSION = "7.5.00";
    /** Server information 33, the submitter mode: 1, the submitter cannot be changed. */
    public static final String SUBMITTER_MODE = "1";

    /** Answers the requested server information (4: version, 33: submitter mode; others empty). */
    public static ServerInfo[] ARGetServerInfo(ARServerUser context, int[] requestList) throws ARException {
        ArServer.of(context).authenticate(context);
        ServerInfo[] info = new ServerInfo[requestList.length];
        for (int i = 0; i < requestList.length; i++) {
            String value = requestList[i] == 4 ? SERVER_VERSION : requestList[i] == 33 ? SUBMITTER_MODE : null;
            info[i] = new ServerInfo(new Value(value));
        }
        return info;
    }

    /** Writes the bytes of an attachment field of an entry (of a form or a join) to loc's file. */
    public static void ARGetEntryBlob(ARServerUser context, NameID schema, EntryID entryId, FieldID fieldId, AttachmentInfo loc) throws ARException {
        ArServer.of(context).writeBlob(context, schema.toString(), entryId.toString(), fieldId.getValue(), loc.value);
    }

    /** The definitions of the forms named by the items, as forms.def text. */
    public static String ARExport(ARServerUser context, StructItemInfo[] items, NameID displayTag, int vuiType, Object lockInfo) throws ARException {
        StringBuilder out = new StringBuilder();
        for (StructItemInfo item : items) {
            // Other item types throw here; the real API exports them too.
            if (item.type != 1) {
                throw new ARException(ArServer.ERR_REFUSED, "Only forms can be exported", String.valueOf(item.type));
            }
            out.append(ArServer.of(context).export(context, item.name.toString()));
        }
        return out.toString();
    }

    /** Session settings are accepted; the stand-in server has no per-session state to change. */
    public static void ARSetSessionConfiguration(ARServerUser context, int variableId, Value value) throws ARException {
    }
}
