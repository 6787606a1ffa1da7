/*
 * Two-state sensor flag with one predicate per state.
 */
package com.selnonor.ble.car;

public enum SensorStatus {
    ON, OFF;

    public boolean isOn() {
        return this == ON;
    }

    public boolean isOff() {
        return this == OFF;
    }
}
