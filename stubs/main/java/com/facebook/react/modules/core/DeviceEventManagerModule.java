// Stand-in for React Native's DeviceEventManagerModule (not served on Maven; its bridge needs
// native libraries no JVM loads): the event emitter interface. The host implements it and gives
// it to the context with ReactContext.setJSEventEmitter, so it receives every event in order.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public final class DeviceEventManagerModule {

    private DeviceEventManagerModule() {
    }

    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        /**
         * data is null, a String or a WritableMap (read it with toHashMap()).
         */
        void emit(String eventName, Object data);
    }
}
