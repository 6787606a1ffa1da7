/*
 * Robolectric tests of app start-up. The first test builds a full Host and checks several things:
 * the process is alive, toasts and MMKV storage work, and the global config tracks the new
 * activity. It also checks that a listener added to ActivityLifeManager receives pause, resume and
 * activity-result events forwarded from MainActivity, and that the native modules come up in a
 * fixed order. The second test marks the application debuggable, runs onCreate again and expects
 * the process to be killed.
 */
package com.selnonor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Process;

import com.selnonor.config.GlobalConfig;
import com.selnonor.lifecyle.ActivityLifeListenerImpl;
import com.selnonor.lifecyle.ActivityLifeManager;
import com.selnonor.util.Toast;
import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsAndActivityForwardsItsLifecycle() {
        Host host = new Host();
        // Normal start-up must not trigger the process kill that the second test provokes.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        Toast.show("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        MMKV.mmkvWithID("start", MMKV.SINGLE_PROCESS_MODE, null).encode("k", new byte[]{7});
        assertEquals(7, MMKV.mmkvWithID("start", MMKV.SINGLE_PROCESS_MODE, null).decodeBytes("k")[0]);
        assertSame(host.activity, GlobalConfig.getInstance().getCurrentActivity());

        List<String> calls = new ArrayList<>();
        ActivityLifeManager.getInstance(null).addListener(new ActivityLifeListenerImpl() {
            @Override
            public void onResume() {
                calls.add("resume");
            }

            @Override
            public void onPause() {
                calls.add("pause");
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                calls.add("result " + requestCode + " " + resultCode);
            }
        });
        // The listener was added after setup, so only this pause and resume show up, in that
        // order.
        host.activityController.pause().resume();
        host.activity.startActivityForResult(new Intent(Intent.ACTION_PICK), 5);
        // receiveResult answers the earlier startActivityForResult, and the forwarded request code
        // 5 shows up in the list.
        org.robolectric.Shadows.shadowOf(host.activity).receiveResult(new Intent(Intent.ACTION_PICK),
                Activity.RESULT_OK, new Intent());
        assertEquals(List.of("pause", "resume", "result 5 " + Activity.RESULT_OK), calls);

        // modules is a LinkedHashMap, so its keys keep the order in which MainPackage created the
        // modules.
        assertEquals(List.of("BluetoothModule", "PateoModule", "MQTTModule"), new ArrayList<>(host.modules.keySet()));
        // destroy also waits for the ble_client thread, so later tests start without it.
        host.destroy();
    }

    @Test
    public void guardKillsADebuggableApp() {
        MainApplication app = (MainApplication) org.robolectric.RuntimeEnvironment.getApplication();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // The debuggable flag is set on the application's own ApplicationInfo before onCreate runs
        // a second time.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        app.onCreate();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
