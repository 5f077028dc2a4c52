/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.kd.arsHelpers.utils;

import java.util.*;
import com.remedy.arsys.api.*;
import com.kd.arsHelpers.*;
import com.kd.arsHelpers.caching.*;

public class VersionUtils {
    public static String getApiVersion() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public static double getApiVersionNumber() { throw new UnsupportedOperationException("stand-in: not yet"); }
}
