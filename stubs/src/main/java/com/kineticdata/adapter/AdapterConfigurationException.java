/*
 * Stand-in for the outside adapter framework's AdapterConfigurationException: an adapter could not
 * be made from its configuration.
 */
package com.kineticdata.adapter;

public class AdapterConfigurationException extends Exception {
    public AdapterConfigurationException(String message) {
        super(message);
    }

    public AdapterConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
