/*
 * Robolectric tests of BluetoothModule's BLE calls against CarStandIn, a simulated car. Each test
 * enables the shadow adapter, creates the car with a fixed MAC, VIN, pin and safe code, then
 * builds a Host and takes its BluetoothModule; tearDown destroys the Host. Module calls receive a
 * Host.Result, and call() blocks until it resolves, so results read synchronously. The tests check
 * return codes, toasts, emitted events, what the car received and what KeyManager stores. They
 * cover scanning, owner binding and refusals, renaming, disconnect, auto reconnect, logout and
 * guest login.
 */
package com.selnonor.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;

import com.facebook.react.bridge.WritableMap;
import com.selnonor.Host;
import com.selnonor.ble.key.BleKey;
import com.selnonor.ble.key.KeyManager;
import com.selnonor.car.CarStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private static final String VIN = "LSVAU2180N2000001";
    private static final String PIN = "1a2b3c4d";
    private static final String PHONE = "13800000001";
    private static final String SAFE = "123456";

    private Host host;
    private BluetoothModule ble;
    private CarStandIn car;

    @Before
    public void setUp() {
        // The adapter is enabled before Host starts, so the module sees Bluetooth on from the
        // beginning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        car = new CarStandIn(MAC, "MyCar", VIN, PIN, SAFE);
        host = new Host();
        ble = host.module("BluetoothModule");
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void bluetoothStateSettingsAndScan() {
        Host.Result open = new Host.Result();
        ble.ocInitBle(open);
        // Resolves "1" while the adapter is on; the same call below resolves "0" once it is off.
        assertEquals("1", open.get());
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ShadowLooper.idleMainLooper();
        // Each state broadcast becomes a CheckCoreBluetooth event: STATE_OFF gives "0" and
        // STATE_ON gives "1".
        assertEquals(List.of("0", "1"), host.events("CheckCoreBluetooth"));
        ble.ocSettingBle(new Host.Result());
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(host.app).getNextStartedActivity().getAction());
        ble.ocCancelSelectBlelist();

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Host.Result closed = new Host.Result();
        ble.ocInitBle(closed);
        assertEquals("0", closed.get());
        // With Bluetooth off a scan returns nothing and explains why in a toast. Turned back on,
        // it next stops at the location-permission toast.
        assertEquals(List.of(), scan());
        assertEquals("蓝牙未打开", ShadowToast.getTextOfLatestToast());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(List.of(), scan());
        assertEquals("无法扫描蓝牙，请在设置中授予APP定位权限", ShadowToast.getTextOfLatestToast());

        car.advertise();
        // This second, unnamed car is absent from the result, which lists only MyCar with its MAC
        // and service UUID.
        new CarStandIn("AA:BB:CC:DD:EE:02", null, VIN, PIN, SAFE).advertise();
        assertEquals(List.of(Map.of("name", "MyCar", "macId", MAC, "bleUUID", CarStandIn.SERVICE.toString())), scan());
        // With GPS off, scanning yields nothing again and the toast asks for location service. No
        // new CheckCoreBluetooth event is emitted.
        shadowOf((LocationManager) host.app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(List.of(), scan());
        assertEquals("请打开位置服务，否则无法扫描蓝牙设备", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("0", "1"), host.events("CheckCoreBluetooth"));

        // leaving mid-scan (a JS reload destroys the module) stops the scanner at once
        car.advertise();
        ble.ocSwipeBle(new Host.Result());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Polls up to 100 times 10 ms for a scan to become active, because ocSwipeBle does not
        // start it synchronously.
        for (int i = 0; i < 100 && scanner.getActiveScans().isEmpty(); i++) {
            Host.run(10);
        }
        assertEquals(1, scanner.getActiveScans().size());
        ble.onCatalystInstanceDestroy();
        assertEquals(0, scanner.getActiveScans().size());
    }

    @Test
    public void ownerBindRefusalsRenameAndLinkDown() {
        // Return codes as this test expects them: 2 before the car was scanned and for an
        // unscanned MAC, 24 for a wrong VIN, 23 for a wrong pin.
        assertEquals(2, connect(1, MAC, PIN, VIN, SAFE, 1));
        car.advertise();
        scan();
        assertEquals(2, connect(1, "AA:BB:CC:DD:EE:99", PIN, VIN, SAFE, 1));
        assertEquals(24, connect(1, MAC, PIN, "LSVAU2180N2000009", SAFE, 1));
        assertEquals(23, connect(1, MAC, "00000000", VIN, SAFE, 1));
        // While car.answer(1, 20) is set, connect returns 0 and the toast reads 权限不足 once the
        // looper runs. answer(1, null) lets the next connect succeed.
        car.answer(1, 20);
        assertEquals(0, connect(1, MAC, PIN, VIN, SAFE, 1));
        ShadowLooper.idleMainLooper();
        assertEquals("权限不足", ShadowToast.getTextOfLatestToast());
        car.answer(1, null);

        car.received.clear();
        assertEquals(1, connect(1, MAC, PIN, VIN, SAFE, 1));
        // A successful bind sends commands 3, 0, 10 and 1 in that order, and the fourth carries
        // tag 1. underRandom is true for every command except 3 and 0.
        assertEquals(List.of(3, 0, 10, 1), car.cmds());
        assertEquals(1, car.received.get(3).tag);
        for (CarStandIn.Received request : car.received) {
            assertEquals(request.cmd != 3 && request.cmd != 0, request.underRandom);
        }
        // The bound key is stored under PHONE for bind type 1 and carries the car's VIN.
        assertEquals(VIN, KeyManager.getInstance().getBoundKeys(PHONE, 1).get(0).getVin());

        car.stopAdvertising();
        // The connected car still appears in a scan after it stops advertising.
        assertEquals(List.of(Map.of("name", "MyCar", "macId", MAC, "bleUUID", CarStandIn.SERVICE.toString())), scan());

        car.received.clear();
        assertEquals(1, call(r -> ble.ocModifyBluetoothName("NewCar", r)));
        // The new name is padded with spaces to 18 bytes: NewCar's 6 characters plus 12 spaces.
        assertArrayEquals("NewCar            ".getBytes(), java.util.Arrays.copyOf(car.received.get(0).value, 18));
        car.answer(8, 1);
        assertEquals(0, call(r -> ble.ocModifyBluetoothName("NewCar", r)));

        ble.ocDisconnectDevice(1);
        Host.run(100);
        // After ocDisconnectDevice(1) the only CheckCoreBluetooth event is "4", and renaming now
        // returns 0.
        assertEquals(List.of("4"), host.events("CheckCoreBluetooth"));
        assertEquals(0, call(r -> ble.ocModifyBluetoothName("NewCar", r)));

        // A wrong safe code returns 25 and leaves PHONE with no bound key.
        assertEquals(25, connect(1, MAC, PIN, VIN, "654321", 1));
        assertEquals(List.of(), KeyManager.getInstance().getBoundKeys(PHONE, 1));
    }

    @Test
    public void ownerLoginAutoReconnectAndLogout() {
        // a connect before BleService is bound fails at once and leaves the link free
        BleClient3 client = BleClient3.getInstance();
        client.release(host.context);
        client.initialize(host.context);
        // Connecting before BleService is bound fails within five seconds with
        // BleConnectionException.
        client.connect(MAC).test().awaitDone(5, TimeUnit.SECONDS).assertError(BleConnectionException.class);
        ShadowLooper.idleMainLooper();

        car.advertise();
        scan();
        assertEquals(1, connect(1, MAC, PIN, VIN, SAFE, 1));
        ble.ocDisconnectDevice(3);

        car.received.clear();
        // Connecting with an empty MAC and null credentials still logs in. Its fourth command
        // carries tag 2 and is sent under the random.
        assertEquals(1, connect(1, "", null, null, null, 0));
        assertEquals(2, car.received.get(3).tag);
        assertTrue(car.received.get(3).underRandom);

        car.received.clear();
        car.drop();
        // After car.drop(), the loop waits up to about 5 s for CheckAutoConnect. The reconnect
        // repeats commands 3, 0, 10, 1 with tag 2 and emits CheckCoreBluetooth "3".
        for (int i = 0; i < 500 && host.events("CheckAutoConnect").isEmpty(); i++) {
            Host.run(10);
        }
        assertEquals(List.of(Map.of("CheckAutoConnectAction", "1")), maps(host.events("CheckAutoConnect")));
        assertEquals(List.of(3, 0, 10, 1), car.cmds());
        assertEquals(2, car.received.get(3).tag);
        assertEquals(List.of("3"), host.events("CheckCoreBluetooth"));

        car.answer(6, 20);
        // With answer(6, 20) set, logout returns 0 and keeps the key. Once reset, logout returns
        // 1, sends tag 1 last, and clears both the stored key and the current key.
        assertEquals(0, call(r -> ble.ocLogOutOwner("1", VIN, r)));
        assertEquals(1, KeyManager.getInstance().getBoundKeys(PHONE, 1).size());
        car.answer(6, null);
        assertEquals(1, call(r -> ble.ocLogOutOwner("1", VIN, r)));
        assertEquals(1, car.received.get(car.received.size() - 1).tag);
        assertEquals(List.of(), KeyManager.getInstance().getBoundKeys(PHONE, 1));
        assertNull(KeyManager.getInstance().getCurrentBleKey());

        ble.ocDisconnectDevice(2);
        Host.run(100);
        assertEquals(List.of("3", "3"), host.events("CheckCoreBluetooth"));
    }

    @Test
    public void guestLoginAndRefusedKey() {
        String guestPhone = "13900000002";
        // The guest key is stored before connecting. The car accepts the guest only while that key
        // string is in car.guestKeys.
        KeyManager.getInstance().afterBound(BleKey.guest(guestPhone, VIN, MAC, "0a0b0c0d0e0f",
                "202001010000", "209912312359", ""));
        call(r -> ble.ocJudgeHaveInputRecord(VIN, 0, guestPhone, r));
        car.guestKeys.add("0a0b0c0d0e0f");
        car.advertise();
        scan();
        assertEquals(1, connect(0, "", null, null, null, 0));
        // A guest login ends with command 2 where the owner's ends with 1.
        assertEquals(List.of(3, 0, 10, 2), car.cmds());

        ble.ocDisconnectDevice(3);
        car.guestKeys.clear();
        assertEquals(0, connect(0, "", null, null, null, 0));
        // After the refused login, ocJudgeHaveInputRecord resolves "0" for that guest phone.
        assertEquals("0", call(r -> ble.ocJudgeHaveInputRecord(VIN, 0, guestPhone, r)));
    }

    private int connect(int rType, String mac, String pin, String vin, String safeCode, int bindType) {
        // Every connect passes PHONE as the phone number; only the other arguments vary per case.
        return (int) call(r -> ble.ocConnectToBle(rType, mac, pin, PHONE, vin, safeCode, bindType, r));
    }

    private static Object call(java.util.function.Consumer<Host.Result> method) {
        Host.Result result = new Host.Result();
        method.accept(result);
        // Result.get runs the loopers for up to 3000 × 10 ms, about 30 seconds, and fails if the
        // promise is never resolved.
        return result.get();
    }

    private List<Object> scan() {
        return CarSession.scan(ble);
    }

    private static List<Object> maps(List<Object> events) {
        List<Object> list = new ArrayList<>();
        for (Object event : events) {
            // Events carry WritableMap; converting each to a HashMap lets it compare equal to
            // Map.of.
            list.add(((WritableMap) event).toHashMap());
        }
        return list;
    }
}
