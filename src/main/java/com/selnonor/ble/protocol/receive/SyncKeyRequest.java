/*
 * Wraps one synced GuestKey with the SendResponse to return for it. failed builds one with no key
 * and the given status; success builds one with the key and status 0.
 */
package com.selnonor.ble.protocol.receive;

import com.selnonor.ble.key.GuestKey;
import com.selnonor.ble.protocol.send.SendResponse;

public class SyncKeyRequest extends ReceivedRequest {
    static final byte CMD_ID = 4;
    /**
     * ReceivedRequest.decode checks this against both the length byte and the bytes remaining.
     */
    static final byte LENGTH = 1 + 32;

    private GuestKey guestKey;

    SyncKeyRequest(GuestKey guestKey, SendResponse response) {
        super(response);
        this.guestKey = guestKey;
    }

    @Override
    public byte getCmdId() {
        return CMD_ID;
    }

    public GuestKey getBleKey() {
        return this.guestKey;
    }

    public static SyncKeyRequest failed(byte responseStatus) {
        return new SyncKeyRequest(null, new SendResponse(TYPE_INSTRUCTION_MSG_ID, CMD_ID, responseStatus));
    }

    public static SyncKeyRequest success(GuestKey guestKey) {
        return new SyncKeyRequest(guestKey, new SendResponse(TYPE_INSTRUCTION_MSG_ID, CMD_ID, Response.SUCCESS_CODE));
    }
}
