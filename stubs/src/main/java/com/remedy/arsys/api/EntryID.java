/*
 * Stand-in for the AR System Java API: EntryID, the request id of an entry (toString gives it).
 */
package com.remedy.arsys.api;

public class EntryID {
    private final String id;

    public EntryID(String id) {
        this.id = id;
    }

    public String toString() {
        return id;
    }
}
