package com.kd.ksr.bridges;

import com.kineticdata.bridges.BridgeConnectorException;

/**
 * This defines an exception thrown when there is an authorization issue 
 * such as a user does not have sufficient permissions to access a
 * specified resource.
 *
 */
public class BridgeConnectorUnauthorizedException extends BridgeConnectorException {

    /**
     * Constructor
     * @param message The message of the exception
     */
    public BridgeConnectorUnauthorizedException(String message) {
        // Marks an authorization failure so callers can tell access denials from other bridge
        // errors.
        super(message);
    }

    /**
     * Constructor
     * @param message The message of the exception
     * @param parent The parent exception
     */
    public BridgeConnectorUnauthorizedException(String message, Throwable parent) {
        super(message, parent);
    }

    /**
     * Constructor
     * @param parent The parent exception
     */
    public BridgeConnectorUnauthorizedException(Throwable parent) {
        super(parent);
    }

}
