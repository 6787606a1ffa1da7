/*
 * Sets up the app's shared services once at start: MMKV storage, toasts, logcat recording and a
 * debuggable check.
 */
package com.selnonor;

import android.app.Application;

import com.selnonor.util.AndroidUtils;
import com.selnonor.util.DebuggerUtils;
import com.selnonor.util.LogcatRecorder;
import com.selnonor.util.Toast;
import com.tencent.mmkv.MMKV;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Only the main process does this, and any other process of the app skips it.
        if (AndroidUtils.isMainProcess(this)) {
            MMKV.initialize(this);
            Toast.init(this);
            LogcatRecorder.getInstance(this).start();
            DebuggerUtils.checkDebuggableInNotDebugModel(this);
        }
    }
}
