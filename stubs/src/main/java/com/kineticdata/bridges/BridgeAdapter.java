/*
 * Stand-in for the outside bridge framework's BridgeAdapter: the base of the bridge adapters that
 * answer a bridge connector's count, retrieve and search requests, and the factory that makes one
 * from an AdapterConfiguration.
 */
package com.kineticdata.bridges;

import com.kineticdata.adapter.Adapter;
import com.kineticdata.adapter.AdapterConfiguration;
import com.kineticdata.adapter.AdapterConfigurationException;
import com.kineticdata.adapter.AdapterException;

/**
 * A bridge adapter answers requests against one kind of data source. Like every Adapter, a bridge
 * adapter class has a public constructor that takes its AdapterConfiguration.
 */
public abstract class BridgeAdapter extends Adapter {

    /**
     * Makes the bridge adapter that the configuration names (see Adapter.createAdapter).
     *
     * @throws AdapterConfigurationException also when the named class is not a BridgeAdapter
     */
    public static BridgeAdapter createAdapter(AdapterConfiguration configuration)
            throws AdapterException, AdapterConfigurationException {
        Adapter adapter = Adapter.createAdapter(configuration);
        if (!(adapter instanceof BridgeAdapter)) {
            throw new AdapterConfigurationException("Unable to create the bridge adapter, the '"
                + configuration.getAdapterClass() + "' class does not extend the '"
                + BridgeAdapter.class.getName() + "' class.");
        }
        return (BridgeAdapter) adapter;
    }

    /**
     * Counts the records of the request's model that match its qualification.
     */
    public abstract Count count(Request request) throws BridgeException;

    /**
     * Returns the first record that matches, with the request's attributes; a record that does
     * not exist when none matches.
     */
    public abstract Record retrieve(Request request) throws BridgeException;

    /**
     * Returns every record that matches, with the request's attributes; an empty list when none
     * matches.
     */
    public abstract RecordList search(Request request) throws BridgeException;
}
