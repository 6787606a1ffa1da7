/*
 * Wraps a successful cmdId 0x00 response whose data holds a random value of at least six bytes.
 */
package com.selnonor.ble.protocol.receive;

import com.selnonor.ble.protocol.PacketUtils;

import okio.ByteString;

public class RandomResponse extends Response {

    static final byte CMD_ID = 0x00;
    // 随机数长度 6 个字节
    static final int LENGTH_RANDOM_DATA = 6;

    /**
     * 获取随机数数据包
     *
     * @param data 随机数数据
     */
    RandomResponse(byte[] data) {
        super(CMD_ID, SUCCESS_CODE, data);
        // super must run first in Java, so data is stored before the length check can reject it.
        if (data.length < LENGTH_RANDOM_DATA) {
            throw new IllegalStateException("随机数长度小于6字节, data: " + PacketUtils.bytesToHexStr(data));
        }
    }

    public String getRandom() {
        // Bytes past the sixth are ignored. For example, 01 02 03 04 05 06 07 gives
        // "010203040506".
        ByteString random = ByteString.of(data, 0, LENGTH_RANDOM_DATA);
        return random.hex();
    }
}
