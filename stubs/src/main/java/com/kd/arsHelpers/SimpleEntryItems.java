/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.kd.arsHelpers;

import java.util.*;
import com.remedy.arsys.api.*;
import com.kd.arsHelpers.*;
import com.kd.arsHelpers.caching.*;

public class SimpleEntryItems {
    public String getFieldID() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setFieldID(String fieldId) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public Value getValue() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setValue(String value) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setFieldType(String fieldType) { throw new UnsupportedOperationException("stand-in: not yet"); }
}
