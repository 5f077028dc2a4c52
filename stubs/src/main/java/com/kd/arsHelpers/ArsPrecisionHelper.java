/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.kd.arsHelpers;

import java.util.*;
import com.remedy.arsys.api.*;
import com.kd.arsHelpers.*;
import com.kd.arsHelpers.caching.*;

public class ArsPrecisionHelper {
    public ArsPrecisionHelper(HelperContext context) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
    public ArsPrecisionHelper(ARServerUser context) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
    public static void setGlobalFormCache(FormCache cache) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setTimezoneOffset(int offset) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setSimpleDateFormat(String pattern) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public Entry getFirstEntry(String schema, String qualification, String[] fieldIds) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
    public SimpleEntry getFirstSimpleEntry(String schema, String qualification) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
    public SimpleEntry getFirstSimpleEntry(String schema, String qualification, String[] fieldIds) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
    public SimpleEntry getSingleSimpleEntry(String schema, String qualification) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
    public SimpleEntry[] getSimpleEntryList(String schema, String qualification) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
    public SimpleEntry[] getSimpleEntryList(String schema, String qualification, String[] fieldIds) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
    public SimpleEntry[] getSimpleEntryList(String schema, String qualification, String[] fieldIds, String[] sortFieldIds) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
    public SimpleEntry[] getSimpleEntryList(String schema, String qualification, String[] fieldIds, String[] sortFieldIds, int maxEntries, long firstRetrieve, int sortOrder) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
    public String getSimpleFieldValue(String schema, String qualification, String fieldId) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
    public String getFieldValue(String schema, String qualification, String fieldId) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
    public Integer getEntryCount(String schema, String qualification) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
}
