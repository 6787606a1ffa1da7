/*
 * Process-wide battery sampler. An RxJava interval reads the level through AndroidUtils and stores
 * it in a volatile field, and getBatteryLevel returns that field without blocking. startUpdate and
 * stopUpdate share one Disposable, so at most one polling subscription runs per call sequence.
 */
package com.selnonor.ble;

import android.content.Context;

import com.selnonor.util.AndroidUtils;
import com.selnonor.util.Log;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class BatteryUpdater {

    private static final String TAG = "BatteryUpdater";
    /**
     * Starts at 100, so callers see a full charge until the first sample lands.
     */
    private volatile int batteryLevel = 100;
    private volatile Disposable disposable;

    /**
     * The JVM initializes this holder once, on the first getInstance call, which creates the
     * single instance lazily.
     */
    private interface InstanceHolder {
        BatteryUpdater INSTANCE = new BatteryUpdater();
    }

    private BatteryUpdater() {
    }

    public static BatteryUpdater getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void startUpdate(Context context) {
        // Samples immediately, then every 120 seconds; a second call ends the earlier subscription
        // first.
        stopUpdate();
        // interval emits on RxJava's computation scheduler, so sampling happens off the caller's
        // thread. This is why both fields are volatile.
        disposable = Observable
                .interval(0, 2 * 60, TimeUnit.SECONDS)
                .map(aLong -> AndroidUtils.getBatteryLevel(context))
                .subscribe(level -> {
                    Log.d(TAG, "startUpdate: " + batteryLevel);
                    batteryLevel = level;
                }, throwable -> Log.e(TAG, "startUpdate: ", throwable));
    }

    /**
     * Safe to call when nothing is running: it then only logs.
     */
    public void stopUpdate() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        } else {
            Log.d(TAG, "stopUpdate: ");
        }
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }
}
