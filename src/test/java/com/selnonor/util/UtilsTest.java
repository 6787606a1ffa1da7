/*
 * Robolectric tests of the util helpers: the keyboard helper's "HuaWeiKeyBoardBug" events on
 * global layout, RnUtils.toRnMap's type conversion, DebuggerUtils reacting to a loopback listener
 * and to the debuggable flag, and Log and BoyLog routing lines to logcat.
 */
package com.selnonor.util;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.bridge.WritableMap;
import com.selnonor.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowViewGroup;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    @Config(shadows = KeyboardShown.class)
    public void keyboardHelperEmitsOnlyChangesUnder180Px() {
        Host host = new Host();
        DisplayMetrics screen = new DisplayMetrics();
        host.activity.getWindowManager().getDefaultDisplay().getMetrics(screen);
        View content = host.activity.findViewById(android.R.id.content);
        // With heights 100, 600, 480 only two events are expected: 100, then -120 (480 minus 600).
        // The 500 px step from 100 to 600 emits nothing.
        for (int height : new int[]{100, 600, 480}) {
            KeyboardShown.height = height;
            // Each dispatch runs the layout listeners at once, so they read the frame shortened by
            // the height just set.
            content.getViewTreeObserver().dispatchOnGlobalLayout();
        }
        List<Object> events = host.events("HuaWeiKeyBoardBug");
        assertEquals(2, events.size());
        assertEquals(Map.of("huaWeiKeyBoardHeight", 100, "height", screen.heightPixels),
                ((WritableMap) events.get(0)).toHashMap());
        assertEquals(Map.of("huaWeiKeyBoardHeight", -120, "height", screen.heightPixels),
                ((WritableMap) events.get(1)).toHashMap());
        host.destroy();
    }

    /** The content frame's window, whose visible frame the keyboard shortens by height. */
    @Implements(FrameLayout.class)
    public static class KeyboardShown extends ShadowViewGroup {
        /**
         * Static so the test can set it before each dispatch and every shadowed FrameLayout sees
         * the same value.
         */
        static int height;

        @Implementation
        protected void getWindowVisibleDisplayFrame(Rect outRect) {
            // The base frame is filled first; only its bottom is then raised by height.
            super.getWindowVisibleDisplayFrame(outRect);
            outRect.bottom -= height;
        }
    }

    @Test
    public void toRnMapCopiesTheFiveTypesAndThrowsOnOthers() {
        // A HashMap is used because Map.of rejects the null value.
        Map<String, Object> values = new HashMap<>();
        values.put("null", null);
        values.put("int", 1);
        values.put("string", "s");
        values.put("boolean", true);
        values.put("double", 2.5);
        assertEquals(values, RnUtils.toRnMap(values).toHashMap());
        // A Long is not among the accepted types, so 1L is rejected even though the Integer 1
        // above converts.
        assertThrows(IllegalArgumentException.class, () -> RnUtils.toRnMap(Map.of("long", 1L)));
    }

    @Test
    public void guardKillsWhenALoopbackListenerAnswers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(DebuggerUtils.isDebuggable(app));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // While the listener is open the guard is expected to kill the process. ShadowProcess only
        // records the kill, so the test goes on and polls for up to about five seconds.
        try (ServerSocket listener = new ServerSocket(23946, 50, InetAddress.getByName("127.0.0.1"))) {
            for (int i = 0; i < 100 && !ShadowProcess.wasKilled(Process.myPid()); i++) {
                Thread.sleep(50);
            }
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(DebuggerUtils.isDebuggable(app));
    }

    @Test
    public void logGoesToLogcatWithoutStoragePermissionAndBoyLogPrefixesItsTags() {
        Log.init(RuntimeEnvironment.getApplication());
        Log.i("UtilsTest", "to logcat");
        BoyLog.i("UtilsTest", "on");
        BoyLog.setLogSwitcher(false);
        BoyLog.i("UtilsTest", "off");
        // The switch is turned back on because BoyLog's state is static and would outlast this
        // test.
        BoyLog.setLogSwitcher(true);
        assertFalse(Log.isInitialized);
        assertEquals(Arrays.asList("to logcat"), messages("UtilsTest"));
        // BoyLog prefixes its tag with "pateo:", and "off" is missing because it was logged while
        // the switch was false.
        assertEquals(Arrays.asList("on"), messages("pateo:UtilsTest"));
    }

    private static List<String> messages(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(java.util.stream.Collectors.toList());
    }
}
