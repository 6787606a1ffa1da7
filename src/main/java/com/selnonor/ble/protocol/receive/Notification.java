/*
 * Base type for packets the car sends as notifications, plus the static decoder that turns a raw
 * buffer into the matching subtype. decode reads a four-byte header (a skipped byte, cmdId, tag
 * and payload length) and then dispatches. cmdId 1 yields a DistanceNotification, and cmdId 0x03
 * is split by tag into the parking, mode, feedback or sensor notifications. A header that fails
 * its checks is logged with the full raw bytes and null is returned, so callers must handle null.
 */
package com.selnonor.ble.protocol.receive;

import com.selnonor.ble.car.ParkingServiceStatus;
import com.selnonor.ble.protocol.Packet;
import com.selnonor.util.Log;

import java.io.EOFException;

import okio.Buffer;
import okio.ByteString;

/**
 * 蓝牙通知消息
 */
public class Notification extends Packet {
    /** 通知数据包标识符 */
    private static final byte CMD_ID = 0x03;
    /**
     * 车端发送过来的通知消息 payload 部分字节长度
     */
    private static final byte PAYLOAD_VALUE_LENGTH = 12;
    /**
     * payload 去除时间戳【涉及 4 个字节】字节长度
     */
    private static final byte PAYLOAD_VALUE_LENGTH_WITHOUT_TIMESTAMP = PAYLOAD_VALUE_LENGTH - 4;

    private static final String TAG = "Notification";

    @Override
    protected byte getMsgId() {
        return TYPE_NOTIFICATION_MSG_ID;
    }

    @Override
    protected byte getCmdId() {
        return CMD_ID;
    }

    /**
     * 蓝牙通知消息解码
     */
    public static Notification decode(Buffer data) throws EOFException {
        // payload 比较长，直接粗理下，使用时到具体子类再解析
        ByteString rawData = data.snapshot();
        // The snapshot above is taken before any read, so the warnings can log every byte,
        // including the header that these reads consume.
        data.readByte(); // 跳过首字节
        byte cmdId = data.readByte(); // cmdId
        byte tag = data.readByte(); // tag
        byte len = data.readByte(); // payload 长度

        Notification notification;
        if (cmdId == 1) {

            // Only the tag and the length byte are checked here; the number of bytes actually left
            // in the buffer is not compared.
            if (tag != 1 || len != PAYLOAD_VALUE_LENGTH) {
                notification = null;
                Log.w(TAG, "decode: 蓝牙距离数据包，tag 或 payload 值错误：" + rawData);
            } else {

                // Only bits 0-1 of payload byte 0 are kept, so the constructor receives 0 to 3.
                byte distanceByte = data.readByte();
                // byte0 bit0-1
                int distance = distanceByte & 0b00000011;

                notification = new DistanceNotification(distance);
            }

        } else if (cmdId == CMD_ID) {
            if (len != PAYLOAD_VALUE_LENGTH) {
                notification = null;
                Log.w(TAG, "decode: payload长度值错误：" + rawData);

            } else {
                // The header has already been consumed, so exactly the 12 payload bytes must
                // remain. Trailing extra bytes fail this check too.
                if (data.size() != len) {
                    notification = null;
                    Log.w(TAG, "decode: payload长度不匹配：" + rawData);

                } else {
                    // tag 一般为参数id，要比较下 tag 标识是否正确
                    if (tag == RPAValidateNotification.TAG) {
                        // 车端通知两个校验信号，应答时取其异或值
                        data.skip(6); // 跳过前面 6 个字节
                        // After skipping bytes 0-5, these two reads return payload bytes 6 and 7.
                        byte signal1 = data.readByte();
                        byte signal2 = data.readByte();
                        notification = new RPAValidateNotification(signal1, signal2);

                    } else if (tag == RPAStatusNotification.TAG) {
                        // Layout read here: the low 5 bits of byte 2 give the request, and bits
                        // 3-5 of byte 5 give the status (0 to 7). Byte 6 is discarded. Byte 7,
                        // held in the local named byte5, gives both the low-5-bit failure reason
                        // and the top-3-bit pause code.
                        data.skip(2);
                        byte request = (byte) (data.readByte() & 0x1f);
                        data.skip(2);
                        byte status = (byte) ((data.readByte() & 0x38) >>> 3);
                        data.readByte();
                        byte byte5 = data.readByte();
                        byte reason = (byte) (byte5 & 0x1f);
                        // The top 3 bits shifted down, giving 0 to 7.
                        byte pausedReason = (byte) ((byte5 & 0xe0) >>> 5);

                        ParkingServiceStatus pStatus = ParkingServiceStatus.NONE;

                        // A pause code of 3 or 5 overrides the status field. Otherwise status 2, 6
                        // and 4 map to searching, failed and completed, and any other value leaves
                        // NONE. For example, byte 7 = 0x61 gives pause code 3, so the result is
                        // PAUSED with reason 3 whatever byte 5 holds.
                        if (pausedReason == 3 ||
                                pausedReason == 5) {
                            pStatus = ParkingServiceStatus.PAUSED;
                        } else {
                            switch (status) {
                                case 2:
                                    pStatus = ParkingServiceStatus.SEARCHING;
                                    break;
                                case 6:
                                    pStatus = ParkingServiceStatus.FAILED;
                                    break;
                                case 4:
                                    pStatus = ParkingServiceStatus.COMPLETED;
                                    break;
                            }
                        }
                        // The reason passed depends on the chosen status: the pause code for
                        // PAUSED, otherwise the 5-bit reason.
                        notification = new RPAStatusNotification(request, pStatus,
                                pStatus == ParkingServiceStatus.PAUSED ? pausedReason : reason);

                    } else if (tag == RPAModeNotification.TAG) {
                        byte value = (byte) (data.readByte() & 3);
                        notification = new RPAModeNotification(value);

                    } else if (tag == FeedbackNotification.TAG) {
                        // Reads payload bytes 0-7, the part before the 4-byte timestamp, and
                        // leaves the rest in the buffer.
                        byte[] byteArray = data.readByteArray(PAYLOAD_VALUE_LENGTH_WITHOUT_TIMESTAMP);
                        notification = new FeedbackNotification(byteArray);

                    } else {
                        // Any other tag goes to SensorStatusNotification with the buffer at
                        // payload byte 0. A null result is logged and returned.
                        notification = SensorStatusNotification.decode(tag, data);
                        if (notification == null) {
                            Log.d(TAG, "decode: 暂不支持的通知数据包：" + rawData);
                        }
                    }
                }
            }
        } else {
            notification = null;
            Log.w(TAG, "decode: 通知类型消息，cmdId 错误：" + rawData);
        }
        return notification;
    }

}
