/*
 * Parking phase reported by the car, with one predicate for each state except NONE.
 */
package com.selnonor.ble.car;

public enum ParkingServiceStatus {
    NONE, SEARCHING, COMPLETED, FAILED, PAUSED;

    public boolean isSearching() {
        return this == SEARCHING;
    }

    public boolean isCompleted() {
        return this == COMPLETED;
    }

    public boolean isFailed() {
        return this == FAILED;
    }

    public boolean isPaused() {
        return this == PAUSED;
    }
}
