/*
 * Builds the byte frame sent in answer to a received message. The frame is a start byte, a
 * little-endian length, two fixed header bytes, the echoed message and command ids, a one-entry
 * tag-length-value payload holding the status, and a little-endian CRC-16. assemble writes the
 * payload in clear. assembleEncrypted passes it through the given PayloadCrypto and sizes the
 * length field from the encrypted form. Both methods rebuild the whole frame from the three fields
 * on each call.
 */
package com.selnonor.ble.protocol.send;

import com.selnonor.ble.protocol.Packet;
import com.selnonor.ble.protocol.PacketUtils;

import okio.Buffer;

public class SendResponse extends Packet {
    static final byte SUCCESS_CODE = 0x00;

    private byte msgId;
    protected byte cmdId;
    protected byte status;

    public SendResponse(byte msgId, byte cmdId, byte status) {
        this.msgId = msgId;
        this.cmdId = cmdId;
        this.status = status;
    }

    @Override
    public byte getMsgId() {
        return msgId;
    }

    @Override
    public byte getCmdId() {
        return cmdId;
    }

    public boolean isSuccessful() {
        return status == SUCCESS_CODE;
    }

    /**
     * The length 7 counts everything after the header: msgId and cmdId (2), the payload's tag,
     * length and status (3), and the CRC (2).
     */
    public byte[] assemble() {
        Buffer buffer = new Buffer();
        // header
        buffer.writeByte(SOF);
        buffer.writeShortLe(7);
        buffer.writeByte(16);
        buffer.writeByte(0);
        // body
        buffer.writeByte(msgId);
        buffer.writeByte(cmdId);

        SendResponse.Payload payload = new Payload(status);
        payload.assemble(buffer);

        int crc16 = PacketUtils.crc16CCITTFalseCheck(buffer);
        buffer.writeShortLe(crc16);

        byte[] data = new byte[(int) buffer.size()];
        buffer.read(data);
        return data;
    }

    public byte[] assembleEncrypted(PayloadCrypto payloadCrypto) {
        Buffer buffer = new Buffer();
        // header
        buffer.writeByte(SOF);
        Payload payload = new Payload(status);
        // This is the same count as the plain frame, with the clear 3-byte payload replaced by its
        // encrypted size; the 2 id bytes plus the 2 CRC bytes give the + 4.
        buffer.writeShortLe(payload.getLengthEncrypted() + 4);
        buffer.writeByte(16);
        buffer.writeByte(0);
        // body
        buffer.writeByte(msgId);
        buffer.writeByte(cmdId);

        payload.assembleEncrypted(buffer, payloadCrypto);

        int crc16 = PacketUtils.crc16CCITTFalseCheck(buffer);
        buffer.writeShortLe(crc16);

        byte[] data = new byte[(int) buffer.size()];
        buffer.read(data);
        return data;
    }


    private class Payload extends Packet.Payload {
        private static final byte LENGTH = 0x01;

        private static final byte TAG_SUCCESS = 0x01;
        private static final byte TAG_FAILED = 0x00;

        byte status;

        Payload(byte status) {
            this.status = status;
        }

        @Override
        public byte getTag() {
            // Tag and status run opposite ways: status 0x00 gives tag 0x01, and any other status
            // gives tag 0x00; the raw status byte is still written as the value.
            return status == SUCCESS_CODE ? TAG_SUCCESS : TAG_FAILED;
        }

        @Override
        public byte getValueLength() {
            return LENGTH;
        }

        @Override
        public void writeValueWithoutTimestamp(Buffer payloadBuffer) {
            payloadBuffer.writeByte(status);
        }

        @Override
        protected void assemble(Buffer buffer) {
            buffer.writeByte(getTag()).writeByte(getValueLength());
            writeValueWithoutTimestamp(buffer);
        }

        @Override
        protected void assembleEncrypted(Buffer buffer, PayloadCrypto payloadCrypto) {
            super.assembleEncrypted(buffer, payloadCrypto);
        }
    }

}
