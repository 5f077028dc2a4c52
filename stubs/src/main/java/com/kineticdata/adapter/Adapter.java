/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.kineticdata.adapter;

import java.util.*;
import org.json.simple.JSONObject;
import com.kineticdata.adapter.*;
import com.kineticdata.bridges.*;
import com.kineticdata.bridges.beans.*;

public abstract class Adapter {
    public static Adapter createAdapter(AdapterConfiguration configuration) throws AdapterException, AdapterConfigurationException { throw new UnsupportedOperationException("stand-in: not yet"); }
}
