/*
 * Logging facade that sends messages either to the platform log or to the xlog library, which
 * writes log files. init must run once, after permission to write external storage is granted. It
 * loads the native libraries, opens an appender writing under the external storage directory with
 * a cache under the app's files directory, and sets the shared initialized flag. Until then, or if
 * init returns early, each level method falls back to android.util.Log.
 */
package com.selnonor.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.PermissionChecker;

import com.tencent.mars.xlog.Xlog;

/**
 * 日志输出
 *
 */

public final class Log {
    public static final String TAG = "PateoLog";
    private static final boolean isTestVersion = true;
    /**
     * Volatile so that a flag set by init on one thread is seen by logging calls on others.
     */
    public static volatile boolean isInitialized = false;

    private Log() {

    }

    public static void init(Context context) {
        if (isInitialized) {
            d(TAG, "init: already initialized");
            return;
        }
        // Without write permission, init returns before setting the flag, so a later call can
        // retry once the permission is granted.
        if (PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            android.util.Log.d(TAG, "init: permission not granted, write: " +
                    PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) +
                    ", read: " + PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE));
            return;
        }

        // Both native libraries must load before any xlog call below; a missing library throws
        // UnsatisfiedLinkError and leaves the flag unset.
        System.loadLibrary("c++_shared");
        System.loadLibrary("marsxlog");

        final String SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();
        String logPath = SDCARD + "/selnonor/log";
        // xlog初始化
        //"cachePath should NOT be empty."
        final String cachePath = context.getFilesDir() + "/xlog";
        android.util.Log.i(TAG, "initXLog: " + logPath + ", cachePath: " + cachePath);
        Xlog xlog = new Xlog();
        com.tencent.mars.xlog.Log.setLogImp(xlog);
        com.tencent.mars.xlog.Log.appenderFlushSync(true);
        String logFileName = "hm";

        com.tencent.mars.xlog.Log.setConsoleLogOpen(true);
        // Opens the appender at verbose level with the cache directory, log directory and file
        // prefix set above; console output is also on.
        com.tencent.mars.xlog.Log.appenderOpen(com.tencent.mars.xlog.Log.LEVEL_VERBOSE, 0, cachePath, logPath, logFileName, 0);

        isInitialized = true;
        i(TAG, "init: success");
    }

    private static boolean useXLog() {
        // isTestVersion is a constant true, so in practice xlog is used exactly when init has
        // succeeded.
        return isInitialized && isTestVersion;
    }


    public static void flush() {
        // Flushing before init is skipped, since no appender is open.
        if (isInitialized) {
            v(TAG, "flush ----> start");
            com.tencent.mars.xlog.Log.appenderFlushSync(true);
            v(TAG, "flush ----> end");
        }
    }

    public static void v(String tag, String msg) {
        if (useXLog()) {
            com.tencent.mars.xlog.Log.v(tag, msg);
        } else {
            android.util.Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (useXLog()) {
            com.tencent.mars.xlog.Log.d(tag, msg);
        } else {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (useXLog()) {
            com.tencent.mars.xlog.Log.i(tag, msg);
        } else {
            android.util.Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (useXLog()) {
            com.tencent.mars.xlog.Log.w(tag, msg);
        } else {
            android.util.Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (useXLog()) {
            com.tencent.mars.xlog.Log.e(tag, msg);
        } else {
            android.util.Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable e) {
        if (useXLog()) {
            com.tencent.mars.xlog.Log.printErrStackTrace(tag, e, msg);
        } else {
            android.util.Log.e(tag, msg, e);
        }
    }
}
