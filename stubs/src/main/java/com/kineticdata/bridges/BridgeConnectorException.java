/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.kineticdata.bridges;

import java.util.*;
import org.json.simple.JSONObject;
import com.kineticdata.adapter.*;
import com.kineticdata.bridges.*;
import com.kineticdata.bridges.beans.*;

public class BridgeConnectorException extends Exception {
    public BridgeConnectorException(String message) { super(message); }
    public BridgeConnectorException(String message, Throwable cause) { super(message, cause); }
    public BridgeConnectorException(Throwable cause) { super(cause); }
}
