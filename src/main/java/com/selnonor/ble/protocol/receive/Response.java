/*
 * Decodes a reply frame from the peer into a Response, or into the OfflineKeyResponse or
 * RandomResponse subclasses when the command and payload fit, and maps the status to checks and
 * readable messages. decode reads the message id, command id, a status byte and a length byte,
 * then picks one of four layouts by command, status and length. Except in the one-byte layout, the
 * stored status is set by decode rather than copied from the frame's status byte, and all the
 * error checks and getStatusMsg read that stored value.
 */
package com.selnonor.ble.protocol.receive;

import com.selnonor.ble.protocol.Packet;
import com.selnonor.ble.protocol.PacketUtils;
import com.selnonor.util.Log;

import java.util.ArrayList;
import java.util.List;

import okio.Buffer;
import okio.ByteString;

public class Response extends Packet {
    static final byte SUCCESS_CODE = 0;
    static final byte ERROR_CODE_UNKNOWN = 1;

    static final byte ERROR_CODE_UNSUPPORTED_MSG = 2;
    static final byte ERROR_CODE_UNSUPPORTED_CMD = 3;
    static final byte ERROR_CODE_INVALID_FORMAT = 4;
    static final byte ERROR_CODE_PAYLOAD_PARSED_FAILED = 5;
    static final byte ERROR_CODE_INVALID_CRC = 18;
    static final byte ERROR_CODE_LENGTH_NOT_MATCH = 17;
    static final byte ERROR_CODE_INVALID_SERIAL_NUM = 16;
    static final byte ERROR_CODE_INVALID_BLE_KEY = 19;
    static final byte ERROR_CODE_INVALID_VIN = 24;
    static final byte ERROR_CODE_INVALID_PIN = 23;
    static final byte ERROR_CODE_INVALID_SECURITY_CODE = 25;

    static final byte ERROR_CODE_INVALID_TIMESTAMP = 21;
    static final byte ERROR_CODE_INVALID_DATETIME = 22;
    static final byte ERROR_CODE_NO_PERMISSION = 20;
    /**
     * This is compared with the tag byte in ReceivedRequest.decode, not with a status; its value 0
     * coincides with SUCCESS_CODE.
     */
    static final byte ERROR_RESPONSE_TAG = 0;

    private static final String TAG = "Response";

    protected byte cmdId;
    protected byte status;
    protected byte[] data;

    public Response(byte cmdId, byte status) {
        this.cmdId = cmdId;
        this.status = status;
    }

    Response(byte cmdId, byte status, byte[] data) {
        this.cmdId = cmdId;
        this.status = status;
        this.data = data;
    }

    public boolean isSuccessful() {
        return this.status == SUCCESS_CODE;
    }

    @Override
    protected byte getMsgId() {
        return TYPE_INSTRUCTION_MSG_ID;
    }

    @Override
    public byte getCmdId() {
        return cmdId;
    }

    public int getStatus() {
        // The status is masked to an unsigned value, so a status byte of 0xFF is reported as 255
        // rather than -1.
        return this.status & 0xFF;
    }

    public boolean isInvalidBleKeyError() {
        return this.status == ERROR_CODE_INVALID_BLE_KEY;
    }

    public boolean isInvalidVinError() {
        return this.status == ERROR_CODE_INVALID_VIN;
    }

    public boolean isInvalidPinError() {
        return this.status == ERROR_CODE_INVALID_PIN;
    }

    public boolean isInvalidSecurityCodeError() {
        return this.status == ERROR_CODE_INVALID_SECURITY_CODE;
    }

    public String getStatusMsg() {
        String msg;
        // ERROR_CODE_UNKNOWN (1) has no case, so like any unlisted code it falls to the default
        // text, which prints the signed byte value.
        switch (this.status) {
            case SUCCESS_CODE:
                msg = "请求成功！";
                break;
            case ERROR_CODE_UNSUPPORTED_MSG:
                msg = "请求的msgId 错误";
                break;
            case ERROR_CODE_UNSUPPORTED_CMD:
                msg = "请求的cmdId 错误";
                break;
            case ERROR_CODE_INVALID_FORMAT:
                msg = "请求数据格式错误";
                break;
            case ERROR_CODE_PAYLOAD_PARSED_FAILED:
                msg = "payload 解析失败";
                break;
            case ERROR_CODE_LENGTH_NOT_MATCH:
                msg = "请求数据长度不匹配";
                break;
            case ERROR_CODE_INVALID_CRC:
                msg = "CRC 校验失败";
                break;
            case ERROR_CODE_INVALID_TIMESTAMP:
                msg = "时间戳无效";
                break;
            case ERROR_CODE_INVALID_DATETIME:
                msg = "时间无效";
                break;
            case ERROR_CODE_INVALID_BLE_KEY:
                msg =  "钥匙无效";
                break;
            case ERROR_CODE_NO_PERMISSION:
                msg = "权限不足";
                break;
            case ERROR_CODE_INVALID_VIN:
                msg = "VIN 码错误";
                break;
            case ERROR_CODE_INVALID_PIN:
                msg = "PIN 码错误";
                break;
            case ERROR_CODE_INVALID_SECURITY_CODE:
                msg =  "安全码错误";
                break;
            default:
                msg = "错误状态码：" + this.status;
                break;
        }

        return msg;
    }

    public static Response decode(Buffer buffer) {
        Response response;
        // The snapshot is kept for logging before the header bytes are consumed.
        ByteString rawData = buffer.snapshot();

        // skip msgId
        buffer.readByte();

        byte cmdId = buffer.readByte();
        byte status = buffer.readByte();
        byte statusLength = buffer.readByte();
        // For the offline key command, the third byte is compared with OfflineKeyResponse.TAG and
        // the fourth byte is the total length of the key payload.
        if (cmdId == OfflineKeyResponse.CMD_ID && status == OfflineKeyResponse.TAG) {
            // The length must equal the remaining bytes, be nonzero and hold a whole number of
            // keys; count is then how many fixed-size keys are read. Because the length is a
            // signed byte, a value above 127 reads as negative and fails the first test.
            if (statusLength == buffer.size() && statusLength != 0 && statusLength % OfflineKeyResponse.LENGTH_SINGLE_OFFLINE_KEY == 0) {
                int count = statusLength / OfflineKeyResponse.LENGTH_SINGLE_OFFLINE_KEY;
                List<String> mkList = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    // mac address
                    byte[] mk = new byte[OfflineKeyResponse.LENGTH_SINGLE_OFFLINE_KEY];
                    buffer.read(mk);

                    // An all-zero key is skipped rather than added, so the list can end up shorter
                    // than count.
                    if (PacketUtils.isAllZeroByte(mk)) {
                        Log.w(TAG, "decode: 删除离线密钥，返回的密钥全部是0字节：" + rawData);
                        continue;
                    }
                    ByteString byteString = ByteString.of(mk);
                    mkList.add(byteString.hex());
                }

                // No usable keys here, or a bad length below, still gives a plain success Response
                // for the command, with no data.
                if (mkList.isEmpty()) {
                    Log.w(TAG, "decode: 删除离线密钥，未解析到新的离线密钥：" + rawData);
                    response = new Response(OfflineKeyResponse.CMD_ID, SUCCESS_CODE);
                } else {
                    response = new OfflineKeyResponse(mkList);
                }
            } else {
                Log.w(TAG, "decode: 删除离线密钥，payload长度不正确：" + rawData);
                response = new Response(OfflineKeyResponse.CMD_ID, SUCCESS_CODE);
            }
        } else if (statusLength == 1) {
            // 特殊情况
            byte payloadStatus = buffer.readByte();
            response = new Response(cmdId, payloadStatus);
        } else {
            // Status 1 means the frame carries data. All remaining bytes are taken even if they
            // differ from the length byte, and the mismatch is only logged.
            if (status == 1) {
                if (statusLength != buffer.size()) {
                    Log.w(TAG, "decodeResponse: payload 长度错误：" + rawData);
                }

                byte[] data = new byte[(int)buffer.size()];
                buffer.read(data);

                // A random-number reply shorter than LENGTH_RANDOM_DATA is kept as a generic
                // success Response holding the short data.
                if (cmdId == RandomResponse.CMD_ID) {
                    if (data.length < RandomResponse.LENGTH_RANDOM_DATA) {
                        Log.w(TAG, "decodeResponse: 随机数长度不足， data: " + PacketUtils.bytesToHexStr(data));
                    } else {
                        return new RandomResponse(data);
                    }
                }

                response = new Response(cmdId, SUCCESS_CODE, data);
            } else {
                // Any other status becomes a payload-parse failure (5), which still keeps the
                // leftover bytes as data.
                Log.w(TAG, "decode: payload 解析出错：" + rawData);
                byte[] data = new byte[(int) buffer.size()];
                buffer.read(data);

                response = new Response(cmdId, ERROR_CODE_PAYLOAD_PARSED_FAILED, data);
            }
        }

        return response;
    }
}
