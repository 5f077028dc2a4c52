/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.remedy.arsys.api;

public class JoinEntryID extends EntryID {
    public JoinEntryID(String id) { super(id); }
}
