/*
 * Watches the visible window height of one view and reports changes to React Native JavaScript.
 * Each global layout pass measures the visible display frame and compares it with the height seen
 * before. A change is emitted as a HuaWeiKeyBoardBug device event carrying the difference and the
 * screen height, and the new height then becomes the baseline.
 */
package com.selnonor.huaweikeyboard;

import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * 获取键盘高度,计算高度差并通知RN
 */
public class HuaWeiKeyBoardBug {


    private View mViewObserved;
    private ViewGroup.LayoutParams frameLayoutParams;
    private int usableHeightPrevious = 0;
    private ReactContext context;


    /**
     * The anonymous listener refers to this instance, so the view's tree observer keeps it
     * reachable while the listener stays registered; each assistActivity call adds another
     * listener.
     */
    protected HuaWeiKeyBoardBug(ReactApplicationContext context, View content) {
        this.context = context;
        mViewObserved = content;
        mViewObserved.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resetLayoutByUsableHeight(computeUsableHeight());
            }
        });
        frameLayoutParams = mViewObserved.getLayoutParams();
    }

    public static void assistActivity(ReactApplicationContext context, View content) {
        new HuaWeiKeyBoardBug(context, content);
    }

    /**
     * 重置键盘差值
     */
    private void resetLayoutByUsableHeight(int usableHeightNow) {
        // With no current Activity the pass is skipped and the baseline is left unchanged.
        if (null == context.getCurrentActivity()) {
            return;
        }
        // 获取manager
        WindowManager wm = context.getCurrentActivity().getWindowManager();
        // 获取DisplayMetrics对象
        DisplayMetrics dm = new DisplayMetrics();
        // 从默认显示器中获取显示参数保存到dm对象中
        wm.getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        // Zero marks that no height has been seen yet, so the first comparison is against the full
        // screen height.
        if (usableHeightPrevious == 0) {
            //首次初始化赋值
            usableHeightPrevious = screenHeight;
        }
        if (usableHeightNow != usableHeightPrevious) {
            Log.e("AndroidBug", "键盘: " + usableHeightNow);
            WritableMap map = Arguments.createMap();
            map.putInt("huaWeiKeyBoardHeight", usableHeightPrevious - usableHeightNow);
            map.putInt("height", screenHeight);
            // 只在高度变化小于180像素时通知RN
            if (-180 < usableHeightNow - usableHeightPrevious && usableHeightNow - usableHeightPrevious < 180) {
                sendEvent(context, "HuaWeiKeyBoardBug", map);
            }
            usableHeightPrevious = usableHeightNow;
        }
    }

    /**
     * 获取窗口可见区域高度
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        mViewObserved.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }

    /**
     * 发送RN信号
     */
    private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
}
