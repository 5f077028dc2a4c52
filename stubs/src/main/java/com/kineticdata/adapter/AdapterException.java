/*
 * Stand-in for the outside adapter framework's AdapterException: an adapter failed to do its work.
 */
package com.kineticdata.adapter;

public class AdapterException extends Exception {
    public AdapterException(String message) {
        super(message);
    }

    public AdapterException(String message, Throwable cause) {
        super(message, cause);
    }
}
