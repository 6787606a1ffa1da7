// Stand-in for React Native's bridge (not served on Maven; its bridge needs native libraries no
// JVM loads). The host plays the JS side: it sets the event emitter that receives the events the
// modules emit, and calls onHostResume with the activity in front.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactContext extends ContextWrapper {

    private volatile Activity currentActivity;
    private volatile DeviceEventManagerModule.RCTDeviceEventEmitter jsEventEmitter;

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * The host's hook: every emit of a module reaches this emitter. Set it before the modules'
     * initialize(), which is where BluetoothModule fetches it.
     */
    public void setJSEventEmitter(DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
        jsEventEmitter = emitter;
    }

    /**
     * Only DeviceEventManagerModule.RCTDeviceEventEmitter is served: the emitter the host set.
     */
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(jsEventEmitter);
    }

    /**
     * This only records the activity. Unlike React Native, it calls no lifecycle listeners.
     */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
