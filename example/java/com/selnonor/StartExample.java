/*
 * Runs the start example under Robolectric. It sets the shadow Bluetooth adapter's state and the
 * device's ANDROID_ID from system properties, then builds a Host and calls ocInitBle and
 * getPhoneId through it, each with a fresh Host.Result. It prints each resolved value, then each
 * entry of host.events, and destroys the host last.
 */
package com.selnonor;

import android.bluetooth.BluetoothAdapter;
import android.provider.Settings;

import com.selnonor.ble.BluetoothModule;
import com.selnonor.pateomodule.PateoModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's start example: the React Native host's part (Host), then ocInitBle and getPhoneId.
 * Input: -Dexample.bluetooth=on|off, the adapter's state, and -Dexample.androidId, the device's
 * ANDROID_ID (every device has one; Robolectric sets none).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() {
        // Any value but "off", including a missing property, leaves the adapter enabled.
        boolean bluetoothOn = !"off".equals(System.getProperty("example.bluetooth", "on"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        // Robolectric sets no ANDROID_ID, so one is written into Settings.Secure before the Host
        // is built, with this default when no property is given.
        String androidId = System.getProperty("example.androidId", "3f2a9c41d07e6b58");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, androidId);
        Host host = new Host();

        Host.Result initBle = new Host.Result();
        host.<BluetoothModule>module("BluetoothModule").ocInitBle(initBle);
        System.out.println("ocInitBle resolved: " + initBle.get());

        Host.Result phoneId = new Host.Result();
        host.<PateoModule>module("PateoModule").getPhoneId(phoneId);
        Object id = phoneId.get();
        // A WritableArray result is turned into a list so that its elements print, not the object.
        System.out.println("getPhoneId resolved: "
                + (id instanceof com.facebook.react.bridge.WritableArray
                ? ((com.facebook.react.bridge.WritableArray) id).toArrayList() : id));

        for (Object[] event : host.events) {
            // Map payloads become a HashMap for printing, and other payloads print as they are.
            Object data = event[1] instanceof com.facebook.react.bridge.WritableMap
                    ? ((com.facebook.react.bridge.WritableMap) event[1]).toHashMap() : event[1];
            System.out.println("event " + event[0] + ": " + data);
        }
        host.destroy();
    }
}
