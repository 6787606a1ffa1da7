package com.selnonor.ble.car;

/**
 * Activation states of the parking client.
 */
public enum ParkingClientStatus
{
    /** 准备好 */
    READY,
    /** 激活 */
    ACTIVE,
    /** 未激活 */
    INACTIVE;
}
