/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.kd.arsHelpers;

import java.util.*;
import com.remedy.arsys.api.*;
import com.kd.arsHelpers.*;
import com.kd.arsHelpers.caching.*;

public class SimpleEntry {
    public SimpleEntry() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public SimpleEntry(String schemaName, String entryId) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public String getSchemaName() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setSchemaName(String schemaName) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public String getEntryId() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setEntryId(String entryId) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public Hashtable getEntryItems() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setEntryItems(Hashtable items) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public String getEntryFieldValue(String fieldId) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public Value getEntryFieldValueObject(String fieldId) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public String getEntryFieldType(String fieldId) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setEntryFieldValue(String fieldId, String value) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setEntryFieldValue(String fieldId, Value value) { throw new UnsupportedOperationException("stand-in: not yet"); }
}
