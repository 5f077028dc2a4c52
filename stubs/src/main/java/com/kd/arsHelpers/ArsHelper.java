/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.kd.arsHelpers;

import java.util.*;
import com.remedy.arsys.api.*;
import com.kd.arsHelpers.*;
import com.kd.arsHelpers.caching.*;

public class ArsHelper {
    public ArsHelper(HelperContext context, String schemaName) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
    public static FormCache getGlobalFormCache() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public static void setGlobalFormCache(FormCache cache) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public ARServerUser getContext() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public HelperContext getHelperContext() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public String getSchemaName() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public Field[] getFieldList() throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setMaxRecords(int max) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setSimpleDateFormat(String pattern) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public List<SimpleEntry> doGetSimpleEntryList(String qualification) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
    public List<SimpleEntry> doGetSimpleEntryList(String qualification, String[] sortFieldIds) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
    public List<SimpleEntry> doGetSimpleEntryList(String qualification, String[] sortFieldIds, int sortOrder) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
    public SimpleEntry doGetSimpleEntry(String entryId) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void doSetSimpleEntry(SimpleEntry entry) throws ARException { throw new UnsupportedOperationException("stand-in: not yet"); }
    public String doSetSimpleEntry(SimpleEntry entry, boolean returnId) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
    public List transformToSimpleEntries(Entry[] entries) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
    public Entry[] transformToArsEntryArray(List simpleEntries, ARServerUser context) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
}
