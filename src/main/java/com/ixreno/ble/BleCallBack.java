package com.ixreno.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * BleService's events for one device, named by its address. Every method does nothing here, so a
 * user overrides only what it needs. They run on the thread that delivered the GATT event, or on
 * the main looper for a connect timeout.
 */
public abstract class BleCallBack {
    /**
     * Service discovery is started right after this returns.
     */
    public void onConnected(String mac) {
    }

    /**
     * The address's gatt is already closed, so connect can be called again from here.
     */
    public void onConnectTimeout(String mac) {
    }

    /**
     * The connection state changed with a failed GATT status; errCode is that status.
     */
    public void onConnectionError(String mac, int errCode, int newState) {
    }

    /**
     * Reported only when the link ended with GATT_SUCCESS.
     */
    public void onDisconnected(String mac) {
    }

    public void onServicesDiscovered(String mac) {
    }

    public void onCharacteristicChanged(String mac, BluetoothGattCharacteristic characteristic) {
    }

    /**
     * Forwarded as reported, whatever the status.
     */
    public void onMtuChanged(String mac, int mtu, int status) {
    }

    public void onCharacteristicWrite(String mac, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onDescriptorWrite(String mac, BluetoothGattDescriptor descriptor, int status) {
    }
}
