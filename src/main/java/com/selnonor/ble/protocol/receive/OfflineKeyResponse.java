/*
 * Wraps a successful cmdId 0x06 response that carries a list of offline key strings.
 */
package com.selnonor.ble.protocol.receive;

import android.support.annotation.NonNull;

import com.selnonor.util.Log;

import java.util.List;

/** 相对于其他回包 Response，该类用来体现一条回包中 BLE 响应多个离线钥匙 */
public class OfflineKeyResponse extends Response {
    static final byte CMD_ID = 0x06;
    static final byte TAG = 2;

    static final int LENGTH_SINGLE_OFFLINE_KEY = 6;

    private List<String> keyList;

    public OfflineKeyResponse(@NonNull List<String> keyList) {
        super(CMD_ID, SUCCESS_CODE);
        this.keyList = keyList;
    }

    public String getKey() {
        // Only the first key is returned. More than one key is logged as a warning, and an empty
        // list makes get(0) throw.
        if (keyList.size() > 1) {
            Log.w("OfflineKeyResponse", "getKey: 有多个密钥：" + keyList);
        }
        return keyList.get(0);
    }

    public List<String> getKeyList() {
        return keyList;
    }
}
