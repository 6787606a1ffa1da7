/*
 * Builds the rename request under command 0x08, with the name written as exactly 18 bytes.
 */
package com.selnonor.ble.protocol.send;

import com.selnonor.ble.protocol.Packet;

import okio.Buffer;

class RenameBleRequest extends Request {
    private static final byte CMD_ID = 0x08;


    RenameBleRequest(String name) {
        super(new Body(TYPE_INSTRUCTION_MSG_ID, CMD_ID, new Payload(name)));
    }

    static class Payload extends Packet.Payload {
        private static final byte TAG = 0x01;
        private static final byte LENGTH = 22;
        private String name;

        public Payload(String name) {
            this.name = name;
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
            byte[] source = name.getBytes();
            int length = source.length;

            // The name is cut or padded with spaces (0x20) to 18 bytes. For example, "Car" is
            // written as 3 bytes plus 15 spaces, and a 20-byte name loses its last 2 bytes, which
            // can split a multi-byte character.
            if (length > 18) {
                buffer.write(source, 0, 18);
            } else {
                buffer.write(source);
                for (int i = 0; i < 18 - length; i++) {
                    buffer.writeByte(0x20);
                }
            }
        }
    }
}
