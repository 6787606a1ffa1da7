/*
 * Thin wrappers over android.util.Log that prefix every tag with a fixed string and drop messages
 * while a shared static switch is off; the switch is on by default and changed through
 * setLogSwitcher.
 */
package com.selnonor.util;

/**
 * 打印Log专用工具类
 *
 */

public class BoyLog {
    private static final String TAG = "pateo:";

    /**
     * Shared by all five level methods, so setting it false silences them all at once.
     */
    private static boolean LOG_SWITCHER = true;

    public static void setLogSwitcher(boolean status) {
        LOG_SWITCHER = status;
    }

    public static void v(String tag, String msg) {
        if (LOG_SWITCHER) {
            android.util.Log.v(TAG + tag, msg);
        }
    }
    public static void d(String tag, String msg) {
        if (LOG_SWITCHER) {
            android.util.Log.d(TAG + tag, msg);
        }
    }
    public static void i(String tag, String msg) {
        if (LOG_SWITCHER) {
            android.util.Log.i(TAG + tag, msg);
        }
    }
    public static void w(String tag, String msg) {
        if (LOG_SWITCHER) {
            android.util.Log.w(TAG + tag, msg);
        }
    }
    public static void e(String tag, String msg) {
        if (LOG_SWITCHER) {
            android.util.Log.e(TAG + tag, msg);
        }
    }
}
