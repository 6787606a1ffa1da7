/*
 * Holds the Context passed to init(); getContext() throws IllegalStateException until then, so
 * init must run before BleScanner.start().
 */
package com.selnonor.ble;

import android.content.Context;

final class ContextProvider {

    static Context applicationContext;

    private ContextProvider() {
    }

    static void init(Context context) {
        applicationContext = context;
    }

    static Context getContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("should init at first");
        }
        return applicationContext;
    }
}
