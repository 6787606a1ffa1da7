package com.selnonor.ble.car;

/**
 * Failure reasons for the parking client, with NONE meaning normal operation.
 */
public enum ParkingClientFailure
{
    /** 正常 */
    NONE,
    /** 掉线 */
    OFFLINE,
    /** 信号弱 */
    BLE_OUT_OF_RANGE,
    /** 电量低1 */
    LOW_BATT_1,
    /** 电量低2 */
    LOW_BATT_2,
    /** 其它 */
    OTHER
}
