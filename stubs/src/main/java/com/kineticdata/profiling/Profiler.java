/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.kineticdata.profiling;

import java.util.*;
import org.json.simple.JSONObject;
import com.kineticdata.adapter.*;
import com.kineticdata.bridges.*;
import com.kineticdata.bridges.beans.*;

public class Profiler {
    public void clear() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setAttribute(String name, String value) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void start(String callName) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void stop(String callName) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public Profile buildProfile() { throw new UnsupportedOperationException("stand-in: not yet"); }
}
