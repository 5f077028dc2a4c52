/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.remedy.arsys.api;

public class Entry {
    public EntryItem[] getEntryItems() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setEntryItems(EntryItem[] items) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public EntryID getEntryID() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void merge(SchemaKey schema, int mergeType) throws ARException { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void remove() throws ARException { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void store() throws ARException { throw new UnsupportedOperationException("stand-in: not yet"); }
}
