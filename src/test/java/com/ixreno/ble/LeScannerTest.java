/*
 * Robolectric tests of LeScanner's static API. The first test drives a scan end to end. It enables
 * the shadow adapter, starts a scan with a listener that logs every callback into one list,
 * injects a fake result through each registered ScanCallback, and advances the main looper. It
 * then checks that the scan stops by itself at five seconds, or at once on stopScan. The second
 * test checks the permission and location helpers against shadow state, and checks the intents the
 * request helpers start from an activity.
 */
package com.ixreno.ble;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.ixreno.ble.scan.LeScanResult;
import com.ixreno.ble.scan.LeScanner;
import com.ixreno.ble.scan.OnLeScanListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LeScannerTest {

    @Test
    public void scanReportsStartResultsAndStopsAfterFiveSecondsOrOnStop() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter reports enabled before startScan is called.
        shadowOf(adapter).setEnabled(true);
        List<String> calls = new ArrayList<>();
        OnLeScanListener listener = new OnLeScanListener() {
            @Override
            public void onScanStart() {
                calls.add("start");
            }

            @Override
            public void onLeScan(LeScanResult result) {
                assertNotNull(result.getLeScanRecord());
                // Logged as address and RSSI, so the expected entry below reads C0:11:22:33:44:55
                // -60.
                calls.add(result.getDevice().getAddress() + " " + result.getRssi());
            }

            @Override
            public void onScanFailed(int errorCode) {
                calls.add("failed " + errorCode);
            }

            @Override
            public void onScanStop() {
                calls.add("stop");
            }
        };
        LeScanner.startScan(listener);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // In this ScanResult, -60 is the RSSI the listener must report and 0 is the timestamp.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("C0:11:22:33:44:55"),
                ScanRecord.parseFromBytes(new byte[]{0x02, 0x01, 0x06, 0x03, 0x09, 'C', 'K'}), -60, 0);
        // Every callback LeScanner registered receives the result, so the single logged entry
        // below also shows exactly one callback was registered.
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // 4999 ms keeps the fake clock just short of five seconds, so only start and the result
        // may be logged yet. One more millisecond must bring the stop.
        ShadowLooper.idleMainLooper(4999, TimeUnit.MILLISECONDS);
        assertEquals(List.of("start", "C0:11:22:33:44:55 -60"), calls);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals("stop", calls.get(2));
        // Stopping must also unregister the callback from the shadow scanner.
        assertTrue(scanner.getScanCallbacks().isEmpty());

        // The second round reuses the same listener, so its entries follow the first three and are
        // checked at indices 3 and 4.
        LeScanner.startScan(listener);
        LeScanner.stopScan();
        assertEquals(List.of("start", "stop"), calls.subList(3, 5));
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void helpersAnswerFromPermissionsAndGpsAndStartTheirIntents() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(LeScanner.hasLocationPermission(app));
        // Coarse permission alone satisfies hasLocationPermission but not
        // hasFineLocationPermission, as the next two asserts show.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(LeScanner.hasLocationPermission(app));
        assertFalse(LeScanner.hasFineLocationPermission(app));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(LeScanner.hasFineLocationPermission(app));
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // isLocationEnabled follows the GPS provider here: false while it is off, true once it is
        // on.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(LeScanner.isLocationEnabled(app));
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(LeScanner.isLocationEnabled(app));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Enabling Bluetooth goes through startActivityForResult with REQUEST_ENABLE_BT, while the
        // two settings screens below are started as plain activities.
        LeScanner.requestEnableBluetooth(activity);
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, forResult.intent.getAction());
        assertEquals(LeScanner.REQUEST_ENABLE_BT, forResult.requestCode);
        LeScanner.requestEnableLocation(activity);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        LeScanner.startAppDetailsActivity(activity);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The app details screen is addressed with a package: URI naming com.selnonor.
        assertEquals("package:com.selnonor", details.getDataString());
    }
}
