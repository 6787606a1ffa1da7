/*
 * Builds the random-code request: command 0x00, tag 0x01, with nothing written for the value.
 */
package com.selnonor.ble.protocol.send;

import com.selnonor.ble.protocol.Packet;

import okio.Buffer;

class RandomRequest extends Request {
    private static final byte CMD_ID = 0x00;

    RandomRequest() {
        super(new Body(TYPE_INSTRUCTION_MSG_ID, CMD_ID, new Payload()));
    }

    static class Payload extends Packet.Payload {
        private static final byte TAG = 0x01;
        private static final byte LENGTH = 4;

        @Override
        public byte getTag() {
            return TAG;
        }

        @Override
        public byte getValueLength() {
            return LENGTH;
        }

        /**
         * Nothing is written here, but the declared length is still 4.
         */
        @Override
        public void writeValueWithoutTimestamp(Buffer buffer) {

        }
    }
}
