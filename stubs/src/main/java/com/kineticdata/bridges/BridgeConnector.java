/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.kineticdata.bridges;

import java.util.*;
import org.json.simple.JSONObject;
import com.kineticdata.adapter.*;
import com.kineticdata.bridges.*;
import com.kineticdata.bridges.beans.*;

public class BridgeConnector {
    protected BridgeAdapter bridgeAdapter;
    public Count count(String model, String qualification, Map<String,String> parameters, Map<String,String> metadata) throws AdapterException, BridgeConnectorException, BridgeException { throw new UnsupportedOperationException("stand-in: not yet"); }
    public Record retrieve(String model, String qualification, Map<String,String> parameters, String[] attributes) throws AdapterException, BridgeConnectorException, BridgeException { throw new UnsupportedOperationException("stand-in: not yet"); }
    public Record retrieve(String model, String qualification, Map<String,String> parameters, Map<String,String> metadata, String[] attributes) throws AdapterException, BridgeConnectorException, BridgeException { throw new UnsupportedOperationException("stand-in: not yet"); }
    public RecordList search(String model, String qualification, Map<String,String> parameters, String[] sortAttributes) throws AdapterException, BridgeConnectorException, BridgeException { throw new UnsupportedOperationException("stand-in: not yet"); }
    public RecordList search(String model, String qualification, Map<String,String> parameters, Map<String,String> metadata, String[] attributes) throws AdapterException, BridgeConnectorException, BridgeException { throw new UnsupportedOperationException("stand-in: not yet"); }
    protected Request buildRequest(String method, ModelMapping modelMapping, String qualificationName, Map<String,String> parameters, Map<String,String> metadata, String[] attributeNames) throws AdapterException, BridgeConnectorException, BridgeException { throw new UnsupportedOperationException("stand-in: not yet"); }
    protected void validate(String method, String modelName, String qualificationName) throws BridgeConnectorException { throw new UnsupportedOperationException("stand-in: not yet"); }
}
