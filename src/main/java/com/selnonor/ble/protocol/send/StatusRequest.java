/*
 * Status request with the fixed message id 0x02 and command id 0x07, whose payload value is
 * supplied by subclasses through fillValue.
 */
package com.selnonor.ble.protocol.send;

import com.selnonor.ble.protocol.Packet;

import okio.Buffer;

public class StatusRequest extends Request {
    static final byte CMD_ID = 0x07;

    private static final byte MSG_ID = 0x02;


    public StatusRequest(Packet.Payload payload) {
        super(new Header(), new Body(MSG_ID, CMD_ID, payload));
    }

    public static abstract class Payload extends Packet.Payload {
        private static final byte LENGTH = 12;

        /**
         * Allocated once per payload and reused on every write, so fillValue receives the bytes it
         * left last time and must set every byte it wants sent.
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

        /**
         * @param value a byte array with length of 8, written to the buffer
         */
        public abstract void fillValue(byte[] value);
    }
}
