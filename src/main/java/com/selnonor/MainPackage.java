/*
 * Supplies React Native with the app's three native modules, for Bluetooth, Pateo and MQTT, and
 * with no view managers.
 */
package com.selnonor;

import android.app.Activity;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.selnonor.ble.BluetoothModule;
import com.selnonor.config.GlobalConfig;
import com.selnonor.huaweikeyboard.HuaWeiKeyBoardBug;
import com.selnonor.network.MqttModule;
import com.selnonor.pateomodule.PateoModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MainPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The keyboard workaround is attached to the content view only when GlobalConfig already
        // holds an activity; otherwise it is skipped for this context.
        Activity activity = GlobalConfig.getInstance().getCurrentActivity();
        if (activity != null) {
            HuaWeiKeyBoardBug.assistActivity(reactContext, activity.findViewById(android.R.id.content));
        }
        // A new set of modules is built for each context passed in.
        return Arrays.asList(new BluetoothModule(reactContext), new PateoModule(reactContext),
                new MqttModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
