/*
 * Builds the request that binds a guest key. The payload carries the key as hex-decoded bytes,
 * then the phone number, then the start and end times, each written by PacketUtils in that order.
 * The constructor goes through Request(Body), so a default Header is used.
 */
package com.selnonor.ble.protocol.send;

import com.selnonor.ble.protocol.Packet;
import com.selnonor.ble.protocol.PacketUtils;

import okio.Buffer;
import okio.ByteString;

class GuestBindKeyRequest extends Request {
    private static final byte CMD_ID = 0x02;

    GuestBindKeyRequest(String key, String phoneNum, String startTime,
                        String endTime) {
        super(new Body(TYPE_INSTRUCTION_MSG_ID, CMD_ID, new Payload(key, phoneNum,
                startTime, endTime)));
    }

    static class Payload extends Packet.Payload {
        private static final byte TAG = 0x01;
        /**
         * The declared value length is fixed at 33 and does not change with the strings passed in.
         */
        private static final byte LENGTH = 33;
        private String key;
        private String phoneNum;
        private String startTime;
        private String endTime;

        public Payload(String key, String phoneNum, String startTime, String endTime) {
            this.key = key;
            this.phoneNum = phoneNum;
            this.startTime = startTime;
            this.endTime = endTime;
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
            // okio's decodeHex throws IllegalArgumentException if key has an odd length or a
            // non-hex character, and it throws NullPointerException on null.
            buffer.write(ByteString.decodeHex(key));
            PacketUtils.writeNumeric(buffer, phoneNum);
            PacketUtils.writeDateTime(buffer, startTime);
            PacketUtils.writeDateTime(buffer, endTime);
        }
    }
}
