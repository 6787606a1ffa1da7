/*
 * Defines how an outgoing BLE frame is laid out. Header writes the start byte, a little-endian
 * length covering the body plus a two-byte checksum, and two fixed bytes. Body writes msgId and
 * cmdId, then its Payload. Payload writes a tag, a value length, the value and a four-byte
 * little-endian timestamp. In the encrypted path the serialized payload is padded before
 * PayloadCrypto encrypts it. Subclasses supply the message and command ids.
 */
package com.selnonor.ble.protocol;

import okio.Buffer;

/**
 * BLE 协议数据包
 */
public abstract class Packet {

    protected static final byte SOF = 0x5A;

    protected static final byte TYPE_AUTH_MSG_ID = 1;
    protected static final byte TYPE_INSTRUCTION_MSG_ID = 2;
    protected static final byte TYPE_NOTIFICATION_MSG_ID = 3;

    protected static final int CHECK_SUM_SIZE = 2;

    protected abstract byte getCmdId();

    protected abstract byte getMsgId();

    public static class Header {
        public void assemble(Buffer buffer, short bodyLength) {
            buffer.writeByte(SOF); // Start of frame
            // For example, a 7-byte body is written as length 9 (7 + 2 checksum bytes), as bytes
            // 0x09 0x00.
            buffer.writeShortLe(bodyLength + CHECK_SUM_SIZE);// 数据域字节长度

            buffer.writeByte(0x10);
            buffer.writeByte(0x00);
        }
    }

    public static class Body {
        private byte msgId;
        private byte cmdId;
        private Payload payload;

        public Body(byte msgId, byte cmdId, Payload payload) {
            this.msgId = msgId;
            this.cmdId = cmdId;
            this.payload = payload;
        }

        public byte getCmdId() {
            return cmdId;
        }

        public short getLength() {
            // Adds the msgId and cmdId bytes. For example, valueLength 3 gives a payload length of
            // 5 and a body length of 7.
            return (short) (payload.getLength() + 2);
        }

        public short getLengthEncrypted() {
            return (short) (payload.getLengthEncrypted() + 2);
        }


        public void assemble(Buffer buffer) {
            buffer.writeByte(msgId)
                    .writeByte(cmdId);
            payload.assemble(buffer);
        }

        public void assembleEncrypted(Buffer buffer, PayloadCrypto cipher) {
            buffer.writeByte(msgId)
                    .writeByte(cmdId);
            payload.assembleEncrypted(buffer, cipher);
        }
    }

    public static abstract class Payload {

        protected Payload() {
        }

        public abstract byte getTag();

        public abstract byte getValueLength();

        public byte getLength() {
            // Counts the tag byte, the length byte and the value, but not the timestamp that
            // assemble appends.
            return (byte) (getValueLength() + 2);
        }

        public short getLengthEncrypted() {
            return (byte) PacketUtils.getPaddedSizeToMultiple16Bytes(getLength());
        }

        public abstract void writeValueWithoutTimestamp(Buffer buffer);

        protected void assemble(Buffer buffer) {
            buffer.writeByte(getTag())
                    .writeByte(getValueLength());
            writeValueWithoutTimestamp(buffer);

            int timeStamp = PacketUtils.getTimeStamp();
            buffer.writeIntLe(timeStamp);
        }

        /**
         * Serializes into a temporary buffer, then copies it into an array sized by
         * getPaddedSizeToMultiple16Bytes. Bytes past the serialized size stay zero, because Java
         * zero-fills new arrays. The whole padded array is encrypted.
         */
        protected void assembleEncrypted(Buffer buffer, PayloadCrypto cipher) {
            Buffer tlvc = new Buffer();
            assemble(tlvc);
            int size = (int) tlvc.size();
            byte[] value = new byte[PacketUtils.getPaddedSizeToMultiple16Bytes(size)];
            tlvc.read(value, 0, size);
            byte[] encrypted = cipher.encrypt(value);
            buffer.write(encrypted);
        }
    }

    public interface PayloadCrypto {

        byte[] encrypt(byte[] plainValue);

        byte[] decrypt(byte[] encryptedValue);
    }
}
