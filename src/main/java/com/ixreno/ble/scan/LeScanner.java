/*
 * Singleton that runs one timed Bluetooth LE scan at a time and hands each hit to the current
 * listener as a LeScanResult. The scan uses the adapter callback API below Lollipop and
 * BluetoothLeScanner from Lollipop on. The shared scanning flag makes repeated starts and stops
 * no-ops. Each start posts a stop on the main thread after five seconds. Static helpers check
 * location permission and state and open the matching system screens.
 */
package com.ixreno.ble.scan;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import java.util.List;

public final class LeScanner {
    /**
     * Created on first use by getInstance and kept for the process lifetime.
     */
    private static LeScanner instance;

    /**
     * Request code given to startActivityForResult, so the caller can match the reply in
     * onActivityResult.
     */
    public static final int REQUEST_ENABLE_BT = 233;

    private OnLeScanListener listener;

    /**
     * Bound to the main looper, so the automatic stop always runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            updateScan(false);
        }
    };
    /**
     * True from a successful start until a stop. It is checked by both API paths, so a second
     * start cannot register a second callback.
     */
    private boolean scanning;

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
            // Legacy path: every advertisement is wrapped and forwarded, or silently dropped when
            // no listener is set.
            if (listener != null) listener.onLeScan(new LeScanResult(bluetoothDevice, rssi, bytes));
        }
    };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class LollipopScanCallback extends ScanCallback {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Only logged. With the zero report delay used at start, hits arrive one by one
            // through onScanResult instead.
            Log.i("LeScanner", "onBatchScanResults() - " + results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            switch (errorCode) {
                case SCAN_FAILED_FEATURE_UNSUPPORTED:
                    Log.e("LeScanner", "SCAN_FAILED_FEATURE_UNSUPPORTED");
                    break;
                case SCAN_FAILED_INTERNAL_ERROR:
                    Log.e("LeScanner", "SCAN_FAILED_INTERNAL_ERROR");
                    break;
                case SCAN_FAILED_ALREADY_STARTED:
                    Log.e("LeScanner", "SCAN_FAILED_ALREADY_STARTED");
                    break;
                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    Log.e("LeScanner", "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
                    break;
                default:
                    Log.e("LeScanner", "onScanFailed() - unknown error: " + errorCode);
                    break;
            }
            // The error code is passed on to the listener unchanged after logging, including
            // unknown codes.
            if (listener != null) {
                listener.onScanFailed(errorCode);
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            Log.d("LeScanner", "onScanResult() - " + result.getDevice() + " [" + result.getDevice().getName() + "]");
            if (listener != null) {
                ScanRecord record = result.getScanRecord();
                // Results without a scan record are skipped, because LeScanResult needs raw bytes
                // to parse.
                if (record != null) {
                    listener.onLeScan(new LeScanResult(result.getDevice(), result.getRssi(), record.getBytes()));
                }
            }
        }
    }

    /**
     * Stays null below Lollipop, where only the legacy callback is used.
     */
    private LollipopScanCallback scanCallback;

    private LeScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanCallback = new LollipopScanCallback();
        }
    }

    private static LeScanner getInstance() {
        if (instance == null) {
            instance = new LeScanner();
        }
        return instance;
    }

    /**
     * Single entry point for starting and stopping: it picks the API by the running SDK level.
     */
    private void updateScan(boolean on) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            updateLegacyScan(on);
        } else {
            updateLollipopScan(on);
        }
    }

    private void updateLegacyScan(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A start is ignored while Bluetooth is off or a scan is already running. In the second
        // case the five-second timer is not restarted.
        if (on && adapter.isEnabled() && !scanning) {
            // start scan
            scanning = true;
            // Scan length is 5 * 1000 = 5000 ms, after which stopScanRunnable calls
            // updateScan(false).
            handler.postDelayed(stopScanRunnable, 5 * 1000);
            adapter.startLeScan(leScanCallback);
            if (listener != null) listener.onScanStart();
        }
        // The pending timer is removed first, so a manual stop is not followed by a second stop
        // callback.
        if (!on && scanning) {
            // stop scan
            handler.removeCallbacks(stopScanRunnable);
            adapter.stopLeScan(leScanCallback);
            scanning = false;
            if (listener != null) listener.onScanStop();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void updateLollipopScan(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (on && adapter.isEnabled() && !scanning) {
            scanning = true;
            handler.postDelayed(stopScanRunnable, 5 * 1000);
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            ScanSettings settings = (new ScanSettings.Builder())
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .setReportDelay(0L)
                    .build();
            // A null filter list reports every advertiser in range.
            scanner.startScan(null, settings, scanCallback);
            if (listener != null) listener.onScanStart();
        }
        if (!on && scanning) {
            handler.removeCallbacks(stopScanRunnable);
            // The scanner is fetched again because the adapter can return null once Bluetooth is
            // off. State is still reset and onScanStop still fires in that case.
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
            scanning = false;
            if (listener != null) listener.onScanStop();
        }
    }

    public static boolean hasFineLocationPermission(@NonNull Context context) {
        int hasFine = PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        return hasFine == PermissionChecker.PERMISSION_GRANTED;
    }

    public static boolean hasLocationPermission(@NonNull Context context) {
        // Either fine or coarse location counts as granted here, while hasFineLocationPermission
        // accepts only fine.
        int hasFine = PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int hasCoarse = PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        return hasFine == PermissionChecker.PERMISSION_GRANTED || hasCoarse == PermissionChecker.PERMISSION_GRANTED;
    }

    public static boolean isLocationEnabled(@NonNull Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so a device with network-only location reports false.
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void requestEnableBluetooth(@NonNull Activity activity) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(intent, REQUEST_ENABLE_BT);
    }

    public static void requestEnableLocation(@NonNull Activity activity) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }

    public static void startAppDetailsActivity(@NonNull Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI points the settings screen at this app's own details page.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    public static void startScan(OnLeScanListener listener) {
        // The listener is replaced even if a scan is already running. The following
        // updateScan(true) then does nothing, and the new listener receives the remaining hits.
        LeScanner.getInstance().listener = listener;
        LeScanner.getInstance().updateScan(true);
    }

    public static void stopScan() {
        // The listener is kept after stopping and is reused by the next start unless replaced.
        LeScanner.getInstance().updateScan(false);
    }
}
