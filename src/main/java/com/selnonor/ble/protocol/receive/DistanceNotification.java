/*
 * Holds the phone-to-car Bluetooth distance band from a cmdId 1 notification. Notification.decode
 * passes the low two bits of payload byte 0 to the constructor, which maps them to a BleDistance.
 */
package com.selnonor.ble.protocol.receive;

/**
 * 蓝牙距离通知类
 */
public class DistanceNotification extends Notification {
    /**
     * 手机与车之间 蓝牙距离划分
     */
    public enum BleDistance {
        /**
         * 车内距离
         */
        IN_THE_CAR,
        /**
         * 贴近车距离
         */
        CLOSE,
        /**
         * 正常距离
         */
        NORMALLY,
        /**
         * 较远距离
         */
        FAR
    }

    private BleDistance distance;

    DistanceNotification(int distance) {
        switch (distance) {
            case 0:
                this.distance = BleDistance.IN_THE_CAR;
                break;
            case 1:
                this.distance = BleDistance.CLOSE;
                break;
            case 3:
                this.distance = BleDistance.FAR;
                break;
            // Value 2, and any value other than 0, 1 and 3, becomes NORMALLY. decode only ever
            // passes 0 to 3.
            default:
                this.distance = BleDistance.NORMALLY;
        }
    }

    /**
     * Reports cmdId 1 instead of the parent's 0x03, matching the cmdId value that decode checks
     * for this packet.
     */
    @Override
    protected byte getCmdId() {
        return 1;
    }

    public BleDistance getDistance() {
        return distance;
    }

    @Override
    public String toString() {
        return "DistanceNotification{" +
                "distance=" + distance +
                '}';
    }

}
