/*
 * Exposes device utilities to React Native JavaScript as promise-based methods: phone identifiers,
 * QR scanning, a root check, quitting the process, log export, visible window height and a log
 * pass-through. QR scanning is the only path that spans two calls: qrScan stores the promise and
 * starts the scanner for a result with request code 0xf0f0, and the listener registered with
 * ActivityLifeManager in the constructor resolves it when that result arrives. The listener is
 * removed in onCatalystInstanceDestroy. Window height is kept in a field, so a failed lookup
 * returns the last measured value.
 */
package com.selnonor.pateomodule;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.View;

import com.acker.simplezxing.activity.CaptureActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.selnonor.config.GlobalConfig;
import com.selnonor.lifecyle.ActivityLifeListenerImpl;
import com.selnonor.lifecyle.ActivityLifeManager;
import com.selnonor.util.Log;
import com.selnonor.util.LogcatRecorder;

import java.util.HashMap;
import java.util.Map;

public class PateoModule extends ReactContextBaseJavaModule {

    /**
     * Also serves as the module name JS uses to reach this module.
     */
    private final String TAG = "PateoModule";
    /**
     * Last measured height; 0 until getWindowHeight first succeeds.
     */
    private int windowHeight;

    private Context mContext;

    public PateoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        Log.i(TAG, "init");
        mContext = reactContext;
        ActivityLifeManager.getInstance(null).addListener(mActivityLifeListener);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void onCatalystInstanceDestroy() {
        ActivityLifeManager.getInstance(null).removeListener(mActivityLifeListener);
    }

    @Override
    public Map<String, Object> getConstants() {
        return new HashMap<>();
    }

    /**
     * Holds one pending scan; a later qrScan replaces it, leaving the earlier promise unresolved.
     */
    private Promise mScanPromise;
    ActivityLifeListenerImpl mActivityLifeListener = new ActivityLifeListenerImpl() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Results for other request codes are ignored, and result codes other than OK and
            // CANCELED leave the scan promise pending.
            switch (requestCode) {
                case 0xf0f0: {
                    switch (resultCode) {
                        case Activity.RESULT_OK:
                            // On success JS receives the scanned text from the "SCAN_RESULT"
                            // extra; a cancel resolves with an empty string.
                            qrScanBack(data.getStringExtra("SCAN_RESULT"));
                            break;
                        case Activity.RESULT_CANCELED:
                            qrScanBack("");
                            break;
                    }
                }
            }
        }
    };

    private void qrScanBack(String str) {
        // Resolves once and then clears the field, so a later result with no scan pending is
        // dropped.
        if (mScanPromise != null) {
            mScanPromise.resolve(str);
            mScanPromise = null;
        }
    }

    @ReactMethod
    public void getPhoneId(final Promise promise) {
        Log.i(TAG, "getPhoneId");
        // Up to API 28 the device IMEI is read; from API 29 ANDROID_ID is returned, since device
        // identifiers are restricted there. Either way JS receives an array.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) { // android 10以前
            // 检查READ_PHONE_STATE权限
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                String deviceId = "";
                // 获取多sim卡的IMEI
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // One entry per SIM slot, e.g. a dual-SIM phone yields a two-element array,
                    // read with getImei on API 26+ and getDeviceId(slot) below.
                    int phoneCount = tm.getPhoneCount();
                    String[] res = new String[phoneCount];
                    for (int i = 0; i < phoneCount; i++) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            res[i] = tm.getImei(i);
                        } else {
                            res[i] = tm.getDeviceId(i);
                        }
                    }
                    promise.resolve(Arguments.fromJavaArgs(res));
                } else {
                    deviceId = tm.getDeviceId();
                    promise.resolve(Arguments.fromJavaArgs(new String[]{deviceId}));
                }
            } else {
                promise.resolve(Arguments.fromJavaArgs(new String[]{""}));
            }
        } else { // android 10以上

            String android_id = Settings.Secure.getString(mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // Wrapped in a one-element array so JS sees the same shape on every API level.
            promise.resolve(Arguments.fromJavaArgs(new String[]{android_id}));
        }
    }

    @ReactMethod
    public void qrScan(final Promise promise) {
        mScanPromise = promise;
        Activity currentActivity = GlobalConfig.getInstance().getCurrentActivity();
        Intent intent = new Intent(currentActivity, CaptureActivity.class);
        Bundle bundle = new Bundle();
        // 扫描成功，是否需要"嘀"一下。true:需要。false:不需要。
        bundle.putBoolean("NEED_BEEP", true);
        // 扫码成功，是否需要震动。true:需要。false:不需要。
        bundle.putBoolean("NEED_VIBRATION", true);
        // 是否需要调用底层库的自动曝光功能。true:需要。false:不需要。
        bundle.putBoolean("NEED_EXPOSURE", false);
        // 设置闪光灯模式
        bundle.putByte("FLASHLIGHT_MODE", (byte) 0);
        // 设置屏幕方向
        bundle.putByte("ORIENTATION_MODE", (byte) 2);
        // 扫描区域是否全屏。true:是。false:否。
        bundle.putBoolean("SCAN_AREA_FULL_SCREEN", true);
        // 是否需要扫码框内扫描提示文字。true:需要。false:不需要。
        bundle.putBoolean("KEY_NEED_SCAN_HINT_TEXT", true);
        intent.putExtra("SETTING_BUNDLE", bundle);

        // The request code must match the 0xf0f0 case in mActivityLifeListener, or the result
        // never reaches mScanPromise.
        currentActivity.startActivityForResult(intent, 0xf0f0);
    }


    @ReactMethod
    public void checkRoot(final Promise promise) {
        Log.i(TAG, "checkRoot");
        boolean isRoot = SecurityCheckUtil.getSingleInstance().isRoot();
        Log.i(TAG, "checkRoot--->" + isRoot);
        // Resolves with the boolean from SecurityCheckUtil as is.
        promise.resolve(isRoot);
    }

    @ReactMethod
    public void quitApp(final Promise promise) {
        Log.i(TAG, "quitApp");
        android.os.Process.killProcess(android.os.Process.myPid());
        promise.resolve("");
    }

    @ReactMethod
    public void exportLog(final Promise promise) {
        Log.i(TAG, "exportLog");
        LogcatRecorder.getInstance(mContext).export();
        // Resolves with an empty string after export() returns; no path or outcome is passed back
        // to JS.
        promise.resolve("");
    }

    @ReactMethod
    public void getWindowHeight(final Promise promise) {
        Activity activity = GlobalConfig.getInstance().getCurrentActivity();
        if (activity != null) {
            Rect frame = new Rect();
            View decorView = activity.getWindow().getDecorView();
            if (decorView != null) {
                // The visible display frame leaves out areas covered by system windows such as the
                // soft keyboard; e.g. a frame from top 63 to bottom 1794 gives a height of 1731.
                decorView.getWindowVisibleDisplayFrame(frame);
                windowHeight = frame.height();
            } else {
                Log.w(TAG, "getWindowHeight: decorView == null, windowHeight: " + windowHeight);
            }
        } else {
            Log.w(TAG, "getWindowHeight: currentActivity == null, windowHeight: " + windowHeight);
        }
        // When no activity or decor view is available, the cached value is returned, which is 0 if
        // no measurement has ever succeeded.
        promise.resolve(windowHeight);
    }

    @ReactMethod
    public void log(String message) {
        // Writes JS-supplied text to the app log under this module's tag.
        Log.i(TAG, message);
    }
}
