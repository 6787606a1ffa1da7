/*
 * Builds the request that enters or leaves parking mode: command 0x09, tag 0x01, and a single
 * value byte set to 0x01 for enter or 0x00 for quit.
 */
package com.selnonor.ble.protocol.send;

import com.selnonor.ble.protocol.Packet;

import okio.Buffer;

class ParkSwitcherRequest extends Request {
    /**
     * This is package-visible so that RequestFactory can expose the id for matching.
     */
    static final byte CMD_ID = 0x09;

    public ParkSwitcherRequest(boolean enter) {
        super(new Body(TYPE_INSTRUCTION_MSG_ID, CMD_ID, new Payload(enter)));
    }

    static class Payload extends Packet.Payload {
        private static final byte TAG = 0x01;
        /**
         * The declared value length is 5, four more than the single byte written.
         */
        private static final byte LENGTH = 5;
        private static final byte ENTER_PARK = 0x01;
        private static final byte QUIT_PARK = 0x00;

        private boolean on;

        public Payload(boolean on) {
            this.on = on;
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
            buffer.writeByte(on ? ENTER_PARK : QUIT_PARK);
        }
    }
}
