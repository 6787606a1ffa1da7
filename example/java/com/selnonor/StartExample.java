package com.selnonor;

import android.bluetooth.BluetoothAdapter;

import com.selnonor.ble.BluetoothModule;
import com.selnonor.pateomodule.PateoModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's start example: the React Native host's part (Host), then ocInitBle and getPhoneId.
 * Input: -Dexample.bluetooth=on|off, the adapter's state.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() {
        boolean bluetoothOn = !"off".equals(System.getProperty("example.bluetooth", "on"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        Host host = new Host();

        Host.Result initBle = new Host.Result();
        host.<BluetoothModule>module("BluetoothModule").ocInitBle(initBle);
        System.out.println("ocInitBle resolved: " + initBle.get());

        Host.Result phoneId = new Host.Result();
        host.<PateoModule>module("PateoModule").getPhoneId(phoneId);
        Object id = phoneId.get();
        System.out.println("getPhoneId resolved: "
                + (id instanceof com.facebook.react.bridge.WritableArray
                ? ((com.facebook.react.bridge.WritableArray) id).toArrayList() : id));

        for (Object[] event : host.events) {
            Object data = event[1] instanceof com.facebook.react.bridge.WritableMap
                    ? ((com.facebook.react.bridge.WritableMap) event[1]).toHashMap() : event[1];
            System.out.println("event " + event[0] + ": " + data);
        }
        host.destroy();
    }
}
