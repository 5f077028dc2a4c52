package com.kd.ksr.locking;

/**
 * A lock could not be taken, released or read; the message says why.
 */
public class LockException extends Exception {
    /**
     * No cause is kept, so the message must carry everything the caller needs.
     */
    public LockException(String message) {
        super(message);
    }
}
