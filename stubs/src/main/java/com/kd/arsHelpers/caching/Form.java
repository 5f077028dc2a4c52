/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.kd.arsHelpers.caching;

import java.util.*;
import com.remedy.arsys.api.*;
import com.kd.arsHelpers.*;
import com.kd.arsHelpers.caching.*;

public class Form {
    public Integer getFieldLimit(String fieldId) { throw new UnsupportedOperationException("stand-in: not yet"); }
}
