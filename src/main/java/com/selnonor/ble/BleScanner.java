/*
 * Runs one Bluetooth LE scan at a time and returns the named devices it finds as a list through
 * RxJava. The public startScan(timeout) wraps a private Observable. Subscribing to it claims the
 * static isScanning flag, stores the emitter on the single static instance and calls start().
 * start() checks the adapter, the switch state, location permission and GPS, then registers a
 * legacy or Lollipop-style callback that pushes devices into that emitter. When the timer fires or
 * the subscriber disposes, stopScan() clears the flag, and stop() unregisters the stored callback
 * and completes the emitter.
 */
package com.selnonor.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;

import com.selnonor.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Single;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 扫描蓝牙设备
 */
class BleScanner {

    private static final String TAG = "BleScanner";

    /**
     * Process-wide guard shared by all subscribers: true from the moment a subscription claims the
     * scan until stopScan() or a failure path in start() clears it.
     */
    private static AtomicBoolean isScanning = new AtomicBoolean();

    private BluetoothAdapter adapter;
    private static BleScanner bleScanner = new BleScanner();
    private volatile ObservableEmitter<BluetoothDevice> observableEmitter;
    /**
     * Holds either a LeScanCallback or a ScanCallback, chosen by the same SDK test in start() and
     * stop(), so the cast in stop() matches what was registered.
     */
    private volatile Object scanCallback;

    private static Observable<BluetoothDevice> startScan() {
        return Observable.create(emitter -> {
            // A second subscriber arriving while a scan runs gets an immediate error and leaves
            // the running scan and its emitter untouched.
            if (isScanning.compareAndSet(false, true)) {
                bleScanner.observableEmitter = emitter;
                // A subscriber that leaves before the timeout stops the scan and frees the guard.
                emitter.setCancellable(BleScanner::stopScan);
                bleScanner.start();
            } else {
                emitter.onError(new Throwable("正在扫描..."));
            }
        });
    }

    private static void stopScan() {
        // Both the cancellable and doOnComplete call this, and the compare-and-set lets stop() run
        // at most once per scan. It is a no-op once start() has cleared the flag on failure.
        if (isScanning.compareAndSet(true, false)) {
            bleScanner.stop();
        }
    }

    /**
     * Devices are collected until timeout milliseconds pass, then emitted as one list; e.g.
     * startScan(5000) yields every named report seen in five seconds, so a device reported several
     * times appears several times. An error from start() or the scan callback ends the Single with
     * that error.
     */
    public static Single<List<BluetoothDevice>> startScan(long timeout) {
        return BleScanner.startScan()
                .takeUntil(Observable.timer(timeout, TimeUnit.MILLISECONDS))
                .doOnComplete(() -> {
                    Log.d(TAG, "startScan: doOnComplete");
                    BleScanner.stopScan();
                })
                .toList();
    }

    private BleScanner() {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    private void start() {
        if (adapter == null) {
            Log.w(TAG, "start: 手机不支持蓝牙");
            // Each failure path clears the flag before onError, because onError runs the
            // cancellable; with the flag already false, stopScan() skips stop() for a scan that
            // never started.
            isScanning.set(false);
            observableEmitter.onError(new Throwable("手机不支持蓝牙"));
            return;
        }
        if (!adapter.isEnabled()) {
            Log.w(TAG, "start: 蓝牙未打开");
            isScanning.set(false);
            observableEmitter.onError(new Throwable("蓝牙未打开"));
            return;
        }
        boolean hasPermission = PermissionChecker.checkSelfPermission(ContextProvider.getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED ||
                PermissionChecker.checkSelfPermission(ContextProvider.getContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
        if (!hasPermission) {
            isScanning.set(false);
            observableEmitter.onError(new Throwable("无法扫描蓝牙，请在设置中授予APP定位权限"));
            return;
        }
        LocationManager locationManager = (LocationManager) ContextProvider.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts as location being on; a missing LocationManager is treated
        // as off.
        if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            isScanning.set(false);
            observableEmitter.onError(new Throwable("请打开位置服务，否则无法扫描蓝牙设备"));
            return;
        }

        Log.d(TAG, "start: 开始扫描");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            BluetoothAdapter.LeScanCallback callback = (device, rssi, scanRecord) -> {
                // Reports without a device name are dropped, on both SDK paths.
                if (!TextUtils.isEmpty(device.getName())) {
                    observableEmitter.onNext(device);
                }
            };
            scanCallback = callback;
            boolean res = adapter.startLeScan(callback);
            if (!res) {
                Log.w(TAG, "start: startLeScan return false");
                isScanning.set(false);
                observableEmitter.onError(new Throwable("扫描失败！"));
            }
        } else {
            ScanCallback higherSdkCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (!TextUtils.isEmpty(result.getDevice().getName())) {
                        observableEmitter.onNext(result.getDevice());
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    switch (errorCode) {
                        case SCAN_FAILED_ALREADY_STARTED:
                            Log.e("LeScanner", "SCAN_FAILED_ALREADY_STARTED");
                            break;
                        case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                            Log.e("LeScanner", "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
                            break;
                        case SCAN_FAILED_INTERNAL_ERROR:
                            Log.e("LeScanner", "SCAN_FAILED_INTERNAL_ERROR");
                            break;
                        case SCAN_FAILED_FEATURE_UNSUPPORTED:
                            Log.e("LeScanner", "SCAN_FAILED_FEATURE_UNSUPPORTED");
                            break;
                        default:
                            Log.e("LeScanner", "onScanFailed() - unknown error: " + errorCode);
                    }
                    isScanning.set(false);
                    observableEmitter.onError(new Throwable("扫描出错：" + errorCode));
                }
            };
            scanCallback = higherSdkCallback;
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            // A report delay of 0 delivers each result through onScanResult at once instead of in
            // batches; the null filter list accepts every advertiser.
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).setReportDelay(0).build();
            scanner.startScan(null, settings, higherSdkCallback);
        }
    }

    private void stop() {
        Log.d(TAG, "stop: 停止扫描");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            adapter.stopLeScan((BluetoothAdapter.LeScanCallback) scanCallback);
        } else {
            adapter.getBluetoothLeScanner().stopScan((ScanCallback) scanCallback);
        }
        // When stop() is reached through disposal the emitter is already disposed, so this
        // completion is dropped.
        observableEmitter.onComplete();
    }

}
