/*
 * Immutable snapshot of one scan hit: the constructor keeps the device and signal strength, and
 * parses the raw advertisement bytes into a LeScanRecord once, up front.
 */
package com.ixreno.ble.scan;

import android.bluetooth.BluetoothDevice;

import com.ixreno.ble.LeScanRecord;

public final class LeScanResult {
    private final BluetoothDevice device;
    private final LeScanRecord scanRecord;
    private final int rssi;

    LeScanResult(BluetoothDevice device, int rssi, byte[] bytes) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = LeScanRecord.parseFromBytes(bytes);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public LeScanRecord getLeScanRecord() {
        return this.scanRecord;
    }

    public int getRssi() {
        return rssi;
    }
}
