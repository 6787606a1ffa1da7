/*
 * Holds the current Activity in a lazily created, process-wide singleton; getCurrentActivity
 * returns null until setCurrentActivity is called, and after that whatever was set last.
 */
package com.selnonor.config;

import android.app.Activity;

public class GlobalConfig {

    private static GlobalConfig mGlobalConfig;

    private Activity mCurrentActivity;
    private GlobalConfig() {
    }

    public static GlobalConfig getInstance() {
        // Double-checked locking: the lock is taken only while no instance exists yet.
        if (null == mGlobalConfig) {
            synchronized (GlobalConfig.class){
                if(mGlobalConfig == null){
                    mGlobalConfig = new GlobalConfig();
                }
            }
        }

        return mGlobalConfig;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }
}
