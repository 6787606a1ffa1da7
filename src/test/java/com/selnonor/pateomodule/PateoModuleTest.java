/*
 * Calls PateoModule through the test host and checks what each call resolves or does to Android
 * state: phone id, root check, logging, quitting, QR scanning, and window height. Each test gets a
 * new Host from the field initializer, and tearDown destroys it. GlobalConfig's current activity
 * is shared state, and the height test sets it explicitly at every step.
 */
package com.selnonor.pateomodule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;

import com.facebook.react.bridge.WritableArray;
import com.selnonor.Host;
import com.selnonor.config.GlobalConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PateoModuleTest {

    private final Host host = new Host();
    private final PateoModule module = host.module("PateoModule");

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void phoneIdRootCheckLogAndQuit() {
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Host.Result id = new Host.Result();
        module.getPhoneId(id);
        // The ANDROID_ID just written comes back as a one-element array.
        assertEquals(List.of("a1b2c3"), ((WritableArray) id.get()).toArrayList());

        Host.Result root = new Host.Result();
        module.checkRoot(root);
        assertEquals(false, root.get());
        // Build tags of "test-keys" turn the root check from false to true.
        ShadowBuild.setTags("test-keys");
        root = new Host.Result();
        module.checkRoot(root);
        assertEquals(true, root.get());

        module.log("from js");
        assertTrue(ShadowLog.getLogsForTag("PateoModule").stream().anyMatch(log -> log.msg.equals("from js")));

        module.quitApp(new Host.Result());
        // Quitting must kill the app's own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void qrScanResolvesTheScanOrEmptyWhenCancelled() {
        Host.Result scan = new Host.Result();
        module.qrScan(scan);
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals("com.acker.simplezxing.activity.CaptureActivity", started.intent.getComponent().getClassName());
        // The request code is what the result is matched against when receiveResult delivers it.
        assertEquals(0xf0f0, started.requestCode);
        Bundle settings = started.intent.getBundleExtra("SETTING_BUNDLE");
        // All seven scan settings are joined into one string, so a single assertion shows every
        // value at once.
        assertEquals("true true false 0 2 true true", settings.getBoolean("NEED_BEEP") + " "
                + settings.getBoolean("NEED_VIBRATION") + " " + settings.getBoolean("NEED_EXPOSURE") + " "
                + settings.getByte("FLASHLIGHT_MODE") + " " + settings.getByte("ORIENTATION_MODE") + " "
                + settings.getBoolean("SCAN_AREA_FULL_SCREEN") + " " + settings.getBoolean("KEY_NEED_SCAN_HINT_TEXT"));
        shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "scanned text"));
        assertEquals("scanned text", scan.get());

        Host.Result cancelled = new Host.Result();
        module.qrScan(cancelled);
        started = shadowOf(host.activity).getNextStartedActivityForResult();
        // A cancelled scan with no data resolves an empty string, not an error.
        shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("", cancelled.get());
    }

    @Test
    public void windowHeightIsTheVisibleFrameOrTheLastHeight() {
        // Clearing the activity first gives 0 when no height has been measured yet.
        GlobalConfig.getInstance().setCurrentActivity(null);
        Host.Result height = new Host.Result();
        module.getWindowHeight(height);
        assertEquals(0, height.get());

        GlobalConfig.getInstance().setCurrentActivity(host.activity);
        Rect frame = new Rect();
        host.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        assertTrue(frame.height() > 0);
        height = new Host.Result();
        module.getWindowHeight(height);
        assertEquals(frame.height(), height.get());

        // Without an activity, the module reports the last height it measured instead of 0.
        GlobalConfig.getInstance().setCurrentActivity(null);
        height = new Host.Result();
        module.getWindowHeight(height);
        assertEquals(frame.height(), height.get());
    }
}
