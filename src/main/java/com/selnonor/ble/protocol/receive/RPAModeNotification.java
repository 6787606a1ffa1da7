/*
 * Carries the two-bit mode value that decode reads from payload byte 0 for tag 0x07. Only the
 * value 1 counts as remote parking.
 */
package com.selnonor.ble.protocol.receive;

/**
 * 平行泊车模式通知
 */
public class RPAModeNotification extends Notification {
    /**
     * 平行泊车请求监视模式状态通知
     */
    static final byte TAG = 0x07;

    private byte mode;

    RPAModeNotification(byte mode) {
        this.mode = mode;
    }

    /**
     * 是否进入平行泊车请求监视模式
     */
    public boolean isRemoteParking() {
        return mode == 0x01;
    }

}
