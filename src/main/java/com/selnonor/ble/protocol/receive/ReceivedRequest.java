/*
 * Parses an inbound instruction packet into a request object whose SendResponse is what gets sent
 * back to the peer. decode reads the message id, the command id and a tag, then builds one of
 * three things: a plain acknowledgement, an end-of-sync marker, or a key sync request made through
 * SyncKeyRequest.failed or success. A null result means the packet produced no request object.
 */
package com.selnonor.ble.protocol.receive;

import android.support.annotation.NonNull;

import com.selnonor.ble.key.GuestKey;
import com.selnonor.ble.protocol.Packet;
import com.selnonor.ble.protocol.PacketUtils;
import com.selnonor.ble.protocol.send.SendResponse;
import com.selnonor.util.Log;

import java.io.EOFException;

import okio.Buffer;
import okio.ByteString;

public class ReceivedRequest extends Packet {
    private static final String TAG = "ReceivedRequest";
    private SendResponse response;

    ReceivedRequest(@NonNull SendResponse response) {
        this.response = response;
    }

    public SendResponse getResponse() {
        return this.response;
    }

    /**
     * Only the key sync command id (4) matches here; SyncKeyOverRequest uses the same id, so
     * end-of-sync packets also match.
     */
    public static boolean isReceivedRequestType(byte cmdId) {
        return cmdId == SyncKeyRequest.CMD_ID;
    }

    @Override
    protected byte getMsgId() {
        return TYPE_INSTRUCTION_MSG_ID;
    }

    @Override
    protected byte getCmdId() {
        return response.getCmdId();
    }

    public static ReceivedRequest decode(Buffer buffer) throws EOFException {
        // The snapshot is taken before any read, so the log lines show the whole packet, including
        // the header bytes consumed below.
        ByteString rawData = buffer.snapshot();
        ReceivedRequest request = null;

        // msgId
        buffer.readByte();

        // get cmdId
        byte cmdId = buffer.readByte();
        // Any other command gets a success acknowledgement that repeats its command id, and no
        // further bytes are read.
        if (cmdId != SyncKeyRequest.CMD_ID) {
            // 当前版本只处理同步蓝牙钥匙请求
            Log.w(TAG, "decode: 预期之外的请求数据包：" + rawData);
            request = new ReceivedRequest(new SendResponse(TYPE_INSTRUCTION_MSG_ID, cmdId, Response.SUCCESS_CODE));
            return request;
        }

        byte tag = buffer.readByte();

        if (tag == SyncKeyOverRequest.TAG) {
            // 通知钥匙同步请求结束
            byte length = buffer.readByte();
            // Both the declared length byte and the bytes actually left must equal 1, so a packet
            // with extra trailing data gives null rather than a reply.
            if (length != SyncKeyOverRequest.LENGTH || buffer.size() != SyncKeyOverRequest.LENGTH) {
                Log.w(TAG, "decode: SyncKeyOverRequest 长度不匹配: " + rawData);
                return null;
            }

            // 读取最后的payload值，目前只支持0
            byte payloadValue = buffer.readByte();
            if (payloadValue != 0) {
                Log.w(TAG, "decode: SyncKeyOverRequest invalid payload value: " + payloadValue);
                return null;
            }

            request = new SyncKeyOverRequest();
        } else if (tag == Response.ERROR_RESPONSE_TAG) {
            // 正常情况下，这里是不会走到的
            Log.w(TAG, "decode: 同步钥匙接口返回错误码：" + rawData);
        } else {
            // special response request

            // 检查 payload length
            byte length = buffer.readByte();
            // The key payload must be exactly 33 bytes by both the length byte and the remaining
            // buffer. A mismatch gives null, while the content errors below give a failed reply
            // instead.
            if (length != SyncKeyRequest.LENGTH || buffer.size() != SyncKeyRequest.LENGTH) {
                Log.w(TAG, "decode: SyncKeyRequest 长度不匹配：" + rawData);
                return null;
            }

            // 读取 payload
            // 检查payload
            if (PacketUtils.isAllZeroByte(buffer, 0, 6)) {
                // mac 地址是 0，非法
                Log.w(TAG, "decode: 无效的密钥：" + rawData);
                // An all-zero 6-byte MAC is answered with the payload-parse failure status (5).
                request = SyncKeyRequest.failed(Response.ERROR_CODE_PAYLOAD_PARSED_FAILED);
                return request;
            }
            // The MAC is read as hex, e.g. bytes 0A 1B give "0a1b". The phone number and the two
            // validity times are then read in that fixed order.
            String mac = buffer.readByteString(6).hex();
            String phoneNum = PacketUtils.readPhoneNum(buffer);
            String beginTime = PacketUtils.readDateTime(buffer);
            String endTime = PacketUtils.readDateTime(buffer);

            // If all three are absent, the key is unbound. If all three are present, the key is
            // bound, and the phone format and both times are checked. Any other mix is a failed
            // parse.
            if (phoneNum == null && beginTime == null && endTime == null) {
                // 这表示不是锁定的密钥，所有人（任何手机号）使用这个密钥都可以解锁
                GuestKey guestKey = new GuestKey(mac);
                request = SyncKeyRequest.success(guestKey);
            } else if (phoneNum != null && beginTime != null && endTime != null){
                if (!PacketUtils.isValidPhoneNum(phoneNum)) {
                    Log.w(TAG, "decode: 无效的手机号：" + rawData);
                    request = SyncKeyRequest.failed(Response.ERROR_CODE_PAYLOAD_PARSED_FAILED);
                    return request;
                }

                if (PacketUtils.isValidBleDateTime(beginTime) && PacketUtils.isValidBleDateTime(endTime)) {
                    GuestKey guestKey = new GuestKey(mac, phoneNum, beginTime, endTime);
                    request = SyncKeyRequest.success(guestKey);
                } else {
                    Log.w(TAG, String.format("decode: 无效的有效期：startTime: %s, endTime: %s\n" +
                            "数据包：%s", beginTime, endTime, rawData));
                    request = SyncKeyRequest.failed(Response.ERROR_CODE_PAYLOAD_PARSED_FAILED);
                }
            } else {
                Log.w(TAG, "decode: 绑定过的密钥，但是信息缺失：" + rawData);
                request = SyncKeyRequest.failed(Response.ERROR_CODE_PAYLOAD_PARSED_FAILED);
            }
        }

        // With the error tag, no request is built, so null is returned here.
        return request;
    }
}
