/*
 * Forwards Activity lifecycle callbacks from one process-wide manager to every registered
 * ActivityLifeListener, in registration order. Listeners are kept in a plain list with no locking.
 * Each forwarding method walks that list and calls the matching listener method with the same
 * arguments.
 */
package com.selnonor.lifecyle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selnonor.util.BoyLog;

import java.util.ArrayList;

public class ActivityLifeManager {
    private final String TAG = "ActivityLifeManager";
    private static ActivityLifeManager sInstance = null;
    private static Context sContext;
    private ArrayList<ActivityLifeListener> mLifeListeners = new ArrayList<>();

    private ActivityLifeManager() {
    }

    /**
     * A non-null context replaces the stored static one on every call, while null keeps the
     * previous value; the instance itself is created once with double-checked locking.
     */
    public static ActivityLifeManager getInstance(Context context) {
        if (context != null) {
            sContext = context;
        }
        if (sInstance == null) {
            synchronized (ActivityLifeManager.class) {
                if (sInstance == null) {
                    sInstance = new ActivityLifeManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Duplicates are allowed, so a listener added twice receives each callback twice;
     * removeListener drops only its first occurrence.
     */
    public void addListener(ActivityLifeListener lifeListener) {
        mLifeListeners.add(lifeListener);
        BoyLog.d(TAG, "listener size = " + mLifeListeners.size());
    }

    public void removeListener(ActivityLifeListener lifeListener) {
        mLifeListeners.remove(lifeListener);
        BoyLog.d(TAG, "listener size = " + mLifeListeners.size());
    }

    public void onCreate(Bundle savedInstanceState) {
        // Iterates the live list, so a listener that adds or removes listeners inside this
        // callback can make the ArrayList iterator throw ConcurrentModificationException. The same
        // holds for every other forwarding method except onActivityResult.
        for (ActivityLifeListener l :
                mLifeListeners) {
            l.onCreate(savedInstanceState);
        }
    }

    public void onStart() {
        for (ActivityLifeListener l :
                mLifeListeners) {
            l.onStart();
        }
    }

    public void onRestart() {
        for (ActivityLifeListener l :
                mLifeListeners) {
            l.onRestart();
        }
    }

    public void onResume() {
        for (ActivityLifeListener l :
                mLifeListeners) {
            l.onResume();
        }
    }

    public void onPause() {
        for (ActivityLifeListener l :
                mLifeListeners) {
            l.onPause();
        }
    }

    public void onStop() {
        for (ActivityLifeListener l :
                mLifeListeners) {
            l.onStop();
        }
    }

    public void onDestroy() {
        for (ActivityLifeListener l :
                mLifeListeners) {
            l.onDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityLifeListener l :
                new ArrayList<>(mLifeListeners)) {
            l.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (ActivityLifeListener l :
                mLifeListeners) {
            l.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
