/*
 * Stand-in for the outside bridge framework's BridgeConnector: checks a count, retrieve or search
 * call, builds its Request and hands it to the connector's bridge adapter.
 */
package com.kineticdata.bridges;

import com.kineticdata.adapter.AdapterException;
import com.kineticdata.bridges.beans.ModelMapping;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Front of a bridge adapter. Every call runs validate(method, model, qualification), then
 * buildRequest(...), then the bridge adapter's method of the same name. Subclasses set
 * bridgeAdapter and may override validate and buildRequest (calling super).
 */
public class BridgeConnector {
    private static final String METHOD_COUNT = "count";
    private static final String METHOD_RETRIEVE = "retrieve";
    private static final String METHOD_SEARCH = "search";

    protected BridgeAdapter bridgeAdapter;

    public Count count(String model, String qualification, Map<String,String> parameters,
            Map<String,String> metadata)
            throws AdapterException, BridgeConnectorException, BridgeException {
        Request request = prepareRequest(METHOD_COUNT, model, qualification, parameters, metadata, null);
        return getBridgeAdapter().count(request);
    }

    public Record retrieve(String model, String qualification, Map<String,String> parameters,
            String[] attributes)
            throws AdapterException, BridgeConnectorException, BridgeException {
        return retrieve(model, qualification, parameters, new LinkedHashMap<String,String>(), attributes);
    }

    /**
     * @param attributes the attributes to read, or null for every attribute of the record
     */
    public Record retrieve(String model, String qualification, Map<String,String> parameters,
            Map<String,String> metadata, String[] attributes)
            throws AdapterException, BridgeConnectorException, BridgeException {
        Request request = prepareRequest(METHOD_RETRIEVE, model, qualification, parameters, metadata, attributes);
        return getBridgeAdapter().retrieve(request);
    }

    /**
     * @param sortAttributes the attributes to read, which are also the sort order of the records
     */
    public RecordList search(String model, String qualification, Map<String,String> parameters,
            String[] sortAttributes)
            throws AdapterException, BridgeConnectorException, BridgeException {
        return search(model, qualification, parameters, new LinkedHashMap<String,String>(), sortAttributes);
    }

    /**
     * @param attributes the attributes to read, in the order the records are sorted by, or null
     *        for every attribute of the records
     */
    public RecordList search(String model, String qualification, Map<String,String> parameters,
            Map<String,String> metadata, String[] attributes)
            throws AdapterException, BridgeConnectorException, BridgeException {
        Request request = prepareRequest(METHOD_SEARCH, model, qualification, parameters, metadata, attributes);
        return getBridgeAdapter().search(request);
    }

    /**
     * Builds the request for the bridge adapter: the model, the qualification, a mutable copy of
     * the parameters and the attribute names. The metadata is not passed on.
     */
    protected Request buildRequest(String method, ModelMapping modelMapping, String qualificationName,
            Map<String,String> parameters, Map<String,String> metadata, String[] attributeNames)
            throws AdapterException, BridgeConnectorException, BridgeException {
        return new Request(modelMapping, qualificationName, parameters, attributeNames);
    }

    /**
     * Checks that the method is count, retrieve or search and that a model and a qualification
     * are given (an empty qualification is allowed).
     */
    protected void validate(String method, String modelName, String qualificationName)
            throws BridgeConnectorException {
        if (!METHOD_COUNT.equals(method) && !METHOD_RETRIEVE.equals(method) && !METHOD_SEARCH.equals(method)) {
            throw new BridgeConnectorException("The '" + method + "' method is not supported.  "
                + "Please use count, retrieve, or search.");
        }
        if (modelName == null || modelName.trim().length() == 0) {
            throw new BridgeConnectorException("Unable to " + method + ", no model was specified.");
        }
        if (qualificationName == null) {
            throw new BridgeConnectorException("Unable to " + method + " the '" + modelName
                + "' model, no qualification was specified.");
        }
    }

    private Request prepareRequest(String method, String model, String qualification,
            Map<String,String> parameters, Map<String,String> metadata, String[] attributes)
            throws AdapterException, BridgeConnectorException, BridgeException {
        validate(method, model, qualification);
        return buildRequest(method, new ModelMapping(model), qualification, parameters, metadata, attributes);
    }

    private BridgeAdapter getBridgeAdapter() throws BridgeConnectorException {
        if (this.bridgeAdapter == null) {
            throw new BridgeConnectorException("The bridge connector has no bridge adapter.");
        }
        return this.bridgeAdapter;
    }
}
