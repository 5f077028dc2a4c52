/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.kineticdata.adapter;

import java.util.*;
import org.json.simple.JSONObject;
import com.kineticdata.adapter.*;
import com.kineticdata.bridges.*;
import com.kineticdata.bridges.beans.*;

public class AdapterConfiguration {
    public String getAdapterClass() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setAdapterClass(String className) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public String getProperty(String name) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setProperty(String name, String value) { throw new UnsupportedOperationException("stand-in: not yet"); }
}
