package com.selnonor.ble;

/**
 * 蓝牙状态
 */
enum BleStatus {
    /**
     * Order runs from least to most ready; AVAILABLE means notifications work, AUTHORIZED means
     * logged in.
     */
    DISCONNECTED/*未连接*/,
    CONNECTING/*连接中*/,
    CONNECTED/*已连接*/,
    AVAILABLE/*可用 (通知功能可用)*/,
    AUTHORIZED/*已登录*/;
}
