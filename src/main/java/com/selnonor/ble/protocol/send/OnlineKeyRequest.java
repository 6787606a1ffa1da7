/*
 * Builds the request for an online key: command 0x05, tag 0x01, with a value that is only the
 * hex-decoded key.
 */
package com.selnonor.ble.protocol.send;

import com.selnonor.ble.protocol.Packet;

import okio.Buffer;
import okio.ByteString;

class OnlineKeyRequest extends Request {
    private static final byte CMD_ID = 0x05;

    OnlineKeyRequest(String key) {
        super(new Body(TYPE_INSTRUCTION_MSG_ID, CMD_ID, new Payload(key)));
    }

    static class Payload extends Packet.Payload {
        private static final byte TAG = 0x01;
        private static final byte LENGTH = 10;
        private String key;

        Payload(String key) {
            this.key = key;
        }

        @Override
        public byte getTag() {
            return TAG;
        }

        @Override
        public byte getValueLength() {
            return LENGTH;
        }

        @Override
        public void writeValueWithoutTimestamp(Buffer buffer) {
            // decodeHex rejects odd-length or non-hex input with IllegalArgumentException. The
            // declared length stays 10 whatever the key decodes to.
            buffer.write(ByteString.decodeHex(key));
        }
    }
}
