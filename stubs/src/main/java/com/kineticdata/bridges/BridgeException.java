/*
 * Stand-in for the outside bridge framework's BridgeException: a bridge adapter failed to answer a
 * request.
 */
package com.kineticdata.bridges;

public class BridgeException extends Exception {
    public BridgeException(String message) {
        super(message);
    }

    public BridgeException(String message, Throwable cause) {
        super(message, cause);
    }
}
