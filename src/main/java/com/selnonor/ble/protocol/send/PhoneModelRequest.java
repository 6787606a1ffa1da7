/*
 * Builds the request that reports the phone model as raw bytes under command 0x0A.
 */
package com.selnonor.ble.protocol.send;

import android.support.annotation.NonNull;

import com.selnonor.ble.protocol.Packet;

import okio.Buffer;

class PhoneModelRequest extends Request {
    private static final byte CMD_ID = 0x0A;


    PhoneModelRequest(String model) {
        super(new Body(TYPE_INSTRUCTION_MSG_ID, CMD_ID, new Payload(model)));
    }

    static class Payload extends Packet.Payload {
        private static final byte TAG = 0x01;
        private byte[] model;

        public Payload(@NonNull String model){
            // getBytes() uses the platform default charset, so the length is counted in bytes, not
            // characters.
            this.model = model.getBytes();
        }

        @Override
        public byte getTag() {
            return TAG;
        }

        @Override
        public byte getValueLength() {
            // The length is four more than the model bytes, and the cast wraps it: a model of 252
            // bytes gives 256, which casts to 0.
            return (byte) (4 + model.length);
        }

        @Override
        public void writeValueWithoutTimestamp(Buffer buffer) {
            buffer.write(model);
        }
    }
}
