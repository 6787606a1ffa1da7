/*
 * Shows Android toasts from any thread through static helpers; init must first store a context and
 * a handler for the main thread.
 */
package com.selnonor.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Toast {
    private static Context mContext;
    private static Handler mHandler;

    public static void init(Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static void show(String content) {
        // On the main thread the toast is shown at once; from any other thread it is posted to the
        // main looper, because makeText needs a thread with a Looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            android.widget.Toast.makeText(mContext, content, android.widget.Toast.LENGTH_SHORT).show();
        } else {
            mHandler.post(() -> android.widget.Toast.makeText(mContext, content, android.widget.Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Same as show, but with LENGTH_LONG.
     */
    public static void showLong(String content) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            android.widget.Toast.makeText(mContext, content, android.widget.Toast.LENGTH_LONG).show();
        } else {
            mHandler.post(() -> android.widget.Toast.makeText(mContext, content, android.widget.Toast.LENGTH_LONG).show());
        }
    }


}
