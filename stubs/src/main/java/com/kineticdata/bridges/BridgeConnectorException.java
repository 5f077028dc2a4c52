/*
 * Stand-in for the outside bridge framework's BridgeConnectorException: a bridge connector refused
 * or could not pass on a request.
 */
package com.kineticdata.bridges;

public class BridgeConnectorException extends Exception {
    public BridgeConnectorException(String message) {
        super(message);
    }

    public BridgeConnectorException(String message, Throwable cause) {
        super(message, cause);
    }

    public BridgeConnectorException(Throwable cause) {
        super(cause);
    }
}
