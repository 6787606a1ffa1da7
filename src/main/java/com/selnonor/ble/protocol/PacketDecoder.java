/*
 * Turns received BLE frames into Packet objects and returns null for any frame it cannot use.
 * decode checks the minimum size, the start byte and the length field, then passes the body
 * (starting at msgId and cmdId) to a dispatcher. The dispatcher chooses between ReceivedRequest,
 * Response and Notification. decodeEncrypted does not check the length field. Instead it decrypts
 * the bytes between cmdId and the trailing two bytes, trims them to the TLV length, and rebuilds
 * the same body layout before the same dispatch.
 */
package com.selnonor.ble.protocol;

import com.selnonor.ble.protocol.receive.Notification;
import com.selnonor.ble.protocol.receive.ReceivedRequest;
import com.selnonor.ble.protocol.receive.Response;
import com.selnonor.util.Log;

import java.io.EOFException;

import okio.Buffer;

class PacketDecoder {

    private static final String TAG = "PacketDecoder";

    static Packet decode(byte[] frame) {
        Packet packet = null;
        if (frame.length < 12) {
            Log.w(TAG, "decode: 长度不足12 字节, frame: " + PacketUtils.bytesToHexStr(frame));
        } else if (frame[0] == Packet.SOF) {
            // Reads the length field as little-endian; for example, bytes 0x09 0x00 give 9.
            short dataLen = (short) ((frame[1] & 0xFF) + ((frame[2] & 0xFF) << 8));
            // The frame is 5 header bytes, then dataLen bytes (body plus two checksum bytes),
            // matching Header.assemble. For example, a 7-byte body gives dataLen 9 and a 14-byte
            // frame.
            if (dataLen != frame.length - 5) {
                Log.w(TAG, "decode: 数据帧长度错误, frame: " + PacketUtils.bytesToHexStr(frame));
            } else {
                byte msgId = frame[5];
                byte cmdId = frame[6];
                Buffer body = new Buffer();
                // Copies frame.length - 7 bytes from index 5: the body without the two trailing
                // checksum bytes. For a 14-byte frame, that is bytes 5 to 11.
                body.write(frame, 5, frame.length - 7);
                packet = decode(msgId, cmdId, body);
            }
        }
        return packet;
    }

    private static Packet decode(byte msgId, byte cmdId, Buffer body) {
        Packet packet;
        // For instruction messages, cmdId decides whether the body is a request sent by the device
        // or a response to one of ours. Message types other than instruction and notification
        // yield null.
        if (msgId == Packet.TYPE_INSTRUCTION_MSG_ID) {// 通信指令
            if (ReceivedRequest.isReceivedRequestType(cmdId)) {
                packet = decodeReceivedRequest(body);
            } else {
                packet = decodeResponse(body);
            }
        } else if (msgId == Packet.TYPE_NOTIFICATION_MSG_ID) {// 通知
            packet = decodeNotification(body);
        } else {
            Log.w(TAG, "decode: 不支持的消息类型：" + body.snapshot());
            packet = null;
        }
        return packet;
    }

    /**
     * Delegates to decode unchanged, so the same length check applies.
     */
    static Packet decodeWrongLengthFrame(byte[] frame) {
        return decode(frame);
    }

    private static Response decodeResponse(Buffer body) {
        return Response.decode(body);
    }

    private static ReceivedRequest decodeReceivedRequest(Buffer body) {
        ReceivedRequest request;
        try {
            request = ReceivedRequest.decode(body);
        } catch (EOFException e) {
            e.printStackTrace();
            request = null;
        }
        return request;
    }

    private static Notification decodeNotification(Buffer body) {
        Notification notification;
        try {
            notification = Notification.decode(body);
        } catch (EOFException e) {
            Log.e(TAG, "decodeNotification: " + e.getMessage());
            notification = null;
        }
        return notification;
    }

    /**
     * 解密数据帧中的 payload 后再解码
     */
    static Packet decodeEncrypted(byte[] frame, Packet.PayloadCrypto crypto) {
        Packet packet = null;
        if (frame.length < 12) {
            Log.w(TAG, "decode: 长度不足12 字节, frame: " + PacketUtils.bytesToHexStr(frame));
        } else {
            if (frame[0] == Packet.SOF) {
                byte msgId = frame[5];
                byte cmdId = frame[6];
                Packet.PayloadCrypto decryptor;
                // Instruction messages with cmdId 0x00 or 0x03 are decrypted with
                // PayloadCryptoImpl's default crypto rather than the supplied one.
                if (msgId == Packet.TYPE_INSTRUCTION_MSG_ID && (cmdId == 0x00 || cmdId == 0x03)) {
                    decryptor = PayloadCryptoImpl.getDefault();
                } else {
                    decryptor = crypto;
                }

                // Drops the 7 leading bytes (header, msgId, cmdId) and the 2 trailing checksum
                // bytes. For example, a 25-byte frame yields 16 encrypted bytes.
                byte[] encryptedPayload = new byte[frame.length - 9];

                System.arraycopy(frame, 7, encryptedPayload, 0, encryptedPayload.length);

                byte[] payload = decryptor.decrypt(encryptedPayload);

                // An empty result means decryption failed, and the frame produces null.
                if (payload.length == 0) {
                    Log.w(TAG, "decodeEncrypted: payload 无法解密：" + PacketUtils.bytesToHexStr(payload));
                } else {
                    // TLV length is the tag byte, the length byte and the value. For example,
                    // payload[1] = 5 gives 7, so any bytes after the value, such as padding, are
                    // not copied.
                    int len = (payload[1] & 0xFF) + 2;
                    if (payload.length < len) {
                        Log.w(TAG, "decodeEncrypted: 解密后的payload 长度错误：" + PacketUtils.bytesToHexStr(payload));
                    } else {
                        Buffer body = new Buffer();
                        // msgId and cmdId are prepended so the body has the same layout the plain
                        // decode path passes to the decoders.
                        body.writeByte(msgId);
                        body.writeByte(cmdId);
                        body.write(payload, 0, len);
                        Log.v(TAG, "decodeEncrypted: msgId: " + msgId + ", cmdId: " + cmdId
                                + ", 解密后的body：" + body.snapshot());
                        packet = decode(msgId, cmdId, body);
                    }
                }
            }
        }
        return packet;
    }

    /**
     * Delegates to decodeEncrypted, which does not check the length field at all.
     */
    static Packet decodeWrongLengthFrameEncrypted(byte[] frame, Packet.PayloadCrypto crypto) {
        return decodeEncrypted(frame, crypto);
    }
}
