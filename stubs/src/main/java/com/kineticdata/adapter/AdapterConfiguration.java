/*
 * Stand-in for the outside adapter framework's AdapterConfiguration: the class an adapter is
 * made from and its string properties (username, password, server, port, prognum).
 */
package com.kineticdata.adapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Names the adapter class that Adapter.createAdapter instantiates, and holds the string
 * properties that the adapter's constructor reads.
 */
public class AdapterConfiguration {
    private String adapterClass;
    private Map<String,String> properties = new LinkedHashMap<String,String>();

    public String getAdapterClass() {
        return this.adapterClass;
    }

    public void setAdapterClass(String className) {
        this.adapterClass = className;
    }

    /**
     * Returns the property, or null when it was never set.
     */
    public String getProperty(String name) {
        return this.properties.get(name);
    }

    public void setProperty(String name, String value) {
        this.properties.put(name, value);
    }
}
