/*
 * Offers a lazily created singleton with one heuristic root check. The check looks at the build
 * tags first, then at a fixed list of su paths, and answers true at the first hit.
 */
package com.selnonor.pateomodule;

import android.os.Build;

import java.io.File;

/**
 * 设备安全检查
 */
public class SecurityCheckUtil {

    /**
     * Usual places of an su binary on a rooted device.
     */
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su",
            "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"};

    /**
     * Holder idiom: the JVM creates INSTANCE once, when getSingleInstance first touches the
     * holder, without explicit locking.
     */
    private static final class InstanceHolder {
        private static final SecurityCheckUtil INSTANCE = new SecurityCheckUtil();
    }

    private SecurityCheckUtil() {
    }

    public static SecurityCheckUtil getSingleInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 系统是否已 root：由测试密钥签名，或常见位置存在 su
     */
    public boolean isRoot() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        // Returns at the first path found, so the order only changes how many files get checked.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
