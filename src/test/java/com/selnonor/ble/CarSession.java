package com.selnonor.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.BatteryManager;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.selnonor.Host;
import com.selnonor.car.CarStandIn;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: the host with BluetoothModule logged in as the owner at the car stand-in. */
class CarSession {
    /**
     * The same PIN and SAFE go to the car and to ocConnectToBle, so the owner login matches.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:06";
    private static final String VIN = "LSVAU2180N2000006";
    private static final String PIN = "1a2b3c4d";
    private static final String SAFE = "123456";

    final Host host;
    final BluetoothModule ble;
    final CarStandIn car;

    CarSession() {
        // The adapter is on before the host and module are made.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        car = new CarStandIn(MAC, "Car", VIN, PIN, SAFE);
        host = new Host();
        ble = host.module("BluetoothModule");
        battery(80);
        car.advertise();
        scan(ble);
        // The MAC must be among the scan results first. rType 1 logs in as owner, and success
        // gives 1.
        assertEquals(1, call(r -> ble.ocConnectToBle(1, MAC, PIN, "13800000006", VIN, SAFE, 1, r)));
        // This drops the login traffic, so each test sees only the frames it caused.
        car.received.clear();
    }

    /**
     * ocSwipeBle, with the fake clock run past the scan's end once the scanner has handed over
     * what it sees (LeScanner logs each result; a scan that sees nothing waits 1 s).
     */
    static List<Object> scan(BluetoothModule ble) {
        // ShadowLog keeps every result since the test began. Only a count above this one means the
        // new scan saw something.
        int seen = scanResults();
        Host.Result result = new Host.Result();
        ble.ocSwipeBle(result);
        // This runs at most 100 × 10 ms = 1 s, stopping once the scan resolves or hands over a
        // result.
        for (int i = 0; i < 100 && !result.isResolved() && scanResults() == seen; i++) {
            Host.run(10);
        }
        Host.run(50);
        // Six seconds on the main looper takes the fake clock past the scan's end, so the result
        // resolves.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        return ((WritableArray) result.get()).toArrayList();
    }

    private static int scanResults() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LeScanner")) {
            count += item.msg.startsWith("onScanResult") ? 1 : 0;
        }
        return count;
    }

    /** Destroys the host and waits until its ble_client thread has run its last messages. */
    void destroy() {
        host.destroy();
        // This allows at most 500 steps of 10 ms while a live thread named ble_client exists. The
        // loop ends either way.
        for (int i = 0; i < 500 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("ble_client")); i++) {
            Host.run(10);
        }
    }

    void battery(int level) {
        shadowOf((BatteryManager) host.app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level);
    }

    static Object call(Consumer<Host.Result> method) {
        Host.Result result = new Host.Result();
        method.accept(result);
        return result.get();
    }

    /** The car pushes a notification (msgId 3) of cmd and tag, its 12 value bytes starting with these. */
    void notify(int cmd, int tag, int... bytes) {
        // Layout: tag, length 12, then the 12 value bytes, with any not given left 0. Giving more
        // than 12 bytes throws. Example: notify(3, 9, 0,0,0,0,0,6) pushes {9, 12, 0,0,0,0,0,6,
        // 0,0,0,0,0,0}.
        int[] payload = new int[14];
        payload[0] = tag;
        payload[1] = 12;
        System.arraycopy(bytes, 0, payload, 2, bytes.length);
        car.push(3, cmd, payload);
    }

    /** Runs the loopers until count events of that name came (5 s at most); gives each one's data. */
    List<Object> await(String name, int count) {
        // This allows at most 500 × 10 ms = 5 s. On timeout it returns fewer events than count
        // without failing.
        for (int i = 0; i < 500 && host.events(name).size() < count; i++) {
            Host.run(10);
        }
        List<Object> data = new ArrayList<>();
        // The list holds every event of that name since setup, so callers read event n with get(n
        // - 1).
        for (Object event : host.events(name)) {
            data.add(((WritableMap) event).toHashMap());
        }
        return data;
    }

    /** Runs the loopers until the car received count frames (3 s at most); gives those of cmd and tag. */
    List<byte[]> frames(int count, int cmd, int tag) {
        // This allows at most 300 × 10 ms = 3 s. received is not cleared here, so earlier frames
        // of cmd and tag are included.
        for (int i = 0; i < 300 && car.received.size() < count; i++) {
            Host.run(10);
        }
        List<byte[]> values = new ArrayList<>();
        for (CarStandIn.Received r : car.received) {
            if (r.cmd == cmd && r.tag == tag) {
                values.add(r.value);
            }
        }
        return values;
    }
}
