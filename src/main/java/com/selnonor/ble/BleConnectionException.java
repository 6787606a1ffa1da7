/*
 * Unchecked exception with an optional message and no extra state.
 */
package com.selnonor.ble;

public class BleConnectionException extends RuntimeException {
    public BleConnectionException() {
    }

    public BleConnectionException(String message) {
        super(message);
    }
}
