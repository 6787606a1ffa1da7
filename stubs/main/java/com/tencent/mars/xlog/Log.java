// Stand-in for Tencent Mars' xlog Log (not served, and it needs a native library that loads only
// on a device): passes each line on to android.util.Log; there is no log file to open or flush.
package com.tencent.mars.xlog;

public class Log {

    public static final int LEVEL_VERBOSE = 0;

    private Log() {
    }

    public static void setLogImp(Xlog imp) {
    }

    /**
     * Ignored here: every line reaches android.util.Log, unlike mars, where this switches console
     * output.
     */
    public static void setConsoleLogOpen(boolean isOpen) {
    }

    public static void appenderOpen(int level, int mode, String cacheDir, String logDir, String nameprefix,
                                    int cacheDays) {
    }

    public static void appenderFlushSync(boolean isSync) {
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void printErrStackTrace(String tag, Throwable tr, String msg) {
        android.util.Log.e(tag, msg, tr);
    }
}
