/*
 * Stand-in for the outside bridge framework's Request: what a bridge connector hands its bridge
 * adapter (model, qualification, parameters, attributes).
 */
package com.kineticdata.bridges;

import com.kineticdata.bridges.beans.ModelMapping;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One bridge request, as built by BridgeConnector.buildRequest. The parameters are a copy of the
 * caller's map that the connector may change before the request goes to the adapter.
 */
public class Request {
    private ModelMapping modelMapping;
    private String qualification;
    private Map<String,String> parameters;
    private String[] attributes;

    /**
     * @param parameters copied, so that the caller's map is left as it was; null gives no parameters
     * @param attributes the attribute names in the caller's order, or null for every attribute
     */
    public Request(ModelMapping modelMapping, String qualification, Map<String,String> parameters,
            String[] attributes) {
        this.modelMapping = modelMapping;
        this.qualification = qualification;
        this.parameters = new LinkedHashMap<String,String>();
        if (parameters != null) {
            this.parameters.putAll(parameters);
        }
        this.attributes = attributes == null ? null : attributes.clone();
    }

    public ModelMapping getModelMapping() {
        return this.modelMapping;
    }

    public String getQualification() {
        return this.qualification;
    }

    /**
     * The request's own parameter map (mutable): changes made to it are what the adapter sees.
     */
    public Map<String,String> getParameters() {
        return this.parameters;
    }

    /**
     * The attribute names in the caller's order, or null when the caller named none.
     */
    public String[] getAttributes() {
        return this.attributes == null ? null : this.attributes.clone();
    }
}
