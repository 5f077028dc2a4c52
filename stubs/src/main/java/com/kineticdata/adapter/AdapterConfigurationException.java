/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.kineticdata.adapter;

import java.util.*;
import org.json.simple.JSONObject;
import com.kineticdata.adapter.*;
import com.kineticdata.bridges.*;
import com.kineticdata.bridges.beans.*;

public class AdapterConfigurationException extends Exception {
    public AdapterConfigurationException(String message) { super(message); }
    public AdapterConfigurationException(String message, Throwable cause) { super(message, cause); }
}
