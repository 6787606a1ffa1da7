/*
 * Frames command requests whose value is a fixed eight-byte array that subclasses fill in
 * fillValue; each is sent with command id 0x07 and message id 0x02.
 */
package com.selnonor.ble.protocol.send;

import com.selnonor.ble.protocol.Packet;

import okio.Buffer;

class CommandRequest extends Request {

    static final byte CMD_ID = 0x07;

    private static final byte MSG_ID = 0x02;

    CommandRequest(Packet.Payload payload) {
        super(new Header(), new Body(MSG_ID, CMD_ID, payload));
    }

    abstract static class Payload extends Packet.Payload {

        /**
         * The declared value length is 12, four more than the eight bytes that
         * writeValueWithoutTimestamp writes.
         */
        private static final byte LENGTH = 12;

        /**
         * The array is allocated once per payload and reused on every write, so a byte that a
         * subclass leaves unset keeps its earlier value, which is zero on first use.
         */
        private byte[] value = new byte[8];

        @Override
        public byte getValueLength() {
            return LENGTH;
        }

        @Override
        public void writeValueWithoutTimestamp(Buffer buffer) {
            fillValue(value);
            buffer.write(value);
        }

        abstract void fillValue(byte[] value);
    }
}
