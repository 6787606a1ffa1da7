/*
 * Marks the end of key synchronization and is built with a null response.
 */
package com.selnonor.ble.protocol.receive;

public class SyncKeyOverRequest extends ReceivedRequest {
    static final byte TAG = 2;
    static final byte LENGTH = 1;
    static final byte CMD_ID = 4;

    public SyncKeyOverRequest() {
        super(null);
    }
}
