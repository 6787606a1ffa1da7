/*
 * Six park-out directions: cross and parallel for each side, plus front and rear.
 */
package com.selnonor.ble.car;

public enum ParkOutDirection
{
    CROSS_LEFT,
    PARALLEL_LEFT,
    FRONT,
    CROSS_RIGHT,
    PARALLEL_RIGHT,
    REAR;
}
