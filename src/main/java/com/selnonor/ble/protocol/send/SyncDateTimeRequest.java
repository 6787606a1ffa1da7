package com.selnonor.ble.protocol.send;

import com.selnonor.ble.protocol.Packet;
import com.selnonor.ble.protocol.PacketUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import okio.Buffer;

/**
 * 同步手机的日期时间到车机，使用默认随机数加密
 */
class SyncDateTimeRequest extends Request {
    /**
     * Command id within the TYPE_INSTRUCTION_MSG_ID message type.
     */
    private static final byte CMD_ID = 0x03;

    SyncDateTimeRequest() {
        super(new Body(TYPE_INSTRUCTION_MSG_ID, CMD_ID, new Payload()));
    }

    static class Payload extends Packet.Payload {
        private static final byte TAG = 0x01;
        /**
         * This is 6 date time bytes plus 4.
         */
        private static final byte LENGTH = 10;

        @Override
        public byte getTag() {
            return TAG;
        }

        /**
         * This must equal the bytes the payload actually writes: 6 date-time bytes plus 4, giving
         * 10. Change LENGTH whenever the written value changes.
         */
        @Override
        public byte getValueLength() {
            return LENGTH;
        }

        @Override
        public void writeValueWithoutTimestamp(Buffer buffer) {
            // The phone's date and time are read on every assemble, like the timestamp after them.
            String dateTime = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
            PacketUtils.writeDateTime(buffer, dateTime);
        }
    }
}
