/*
 * Stand-in for the AR System Java API: JoinEntryID, the request id of a join form's entry
 * ("<primary id>|<secondary id>").
 */
package com.remedy.arsys.api;

public class JoinEntryID extends EntryID {
    public JoinEntryID(String id) {
        super(id);
    }
}
