/*
 * Stand-in for the AR System Java API: FieldID, the id of a field (toString gives the number).
 */
package com.remedy.arsys.api;

public class FieldID {
    /** The Status field, 7. */
    public static final FieldID AR_CORE_STATUS = new FieldID(7);
    private final long id;

    public FieldID(long id) {
        this.id = id;
    }

    public long getValue() {
        return id;
    }

    public String toString() {
        return String.valueOf(id);
    }

    public boolean equals(Object o) {
        return o instanceof FieldID && ((FieldID) o).id == id;
    }

    public int hashCode() {
        return Long.hashCode(id);
    }
}
