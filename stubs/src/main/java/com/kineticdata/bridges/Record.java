/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.kineticdata.bridges;

import java.util.*;
import org.json.simple.JSONObject;
import com.kineticdata.adapter.*;
import com.kineticdata.bridges.*;
import com.kineticdata.bridges.beans.*;

public class Record {
    public boolean exists() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public String get(String attribute) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public JSONObject toJsonObject() { throw new UnsupportedOperationException("stand-in: not yet"); }
}
