/*
 * Keeps one shared client that binds a local BLE service, watches system Bluetooth broadcasts and
 * runs its connection work on a dedicated "ble_client" handler thread.
 * connectAndEnableNotifyCharacter starts a connect and parks its emitter; the service callbacks,
 * posted to that same thread, later complete or fail it and set or clear currentMacAddress. write
 * sends bytes only while currentMacAddress is set, and incoming notifications go straight to the
 * DataConsumer. startLeScan gathers named devices for a time window into one list. initialize must
 * run before connecting, writing or scanning, because those rely on the handler and its scheduler.
 */
package com.selnonor.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;

import com.ixreno.ble.BleCallBack;
import com.ixreno.ble.BleService;
import com.ixreno.ble.scan.LeScanResult;
import com.ixreno.ble.scan.LeScanner;
import com.ixreno.ble.scan.OnLeScanListener;
import com.selnonor.ble.data.DataConsumer;
import com.selnonor.ble.data.DataProvider;
import com.selnonor.ble.data.DataWriter;
import com.selnonor.ble.protocol.PacketUtils;
import com.selnonor.util.Log;
import com.selnonor.util.Toast;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class BleClient implements DataWriter {

    public static final String TAG = "BleClient";

    /**
     * Assigned only once the service connection delivers the binder, and nulled again by release,
     * which is why connect, disconnect and isConnected test it first.
     */
    private BleService mBleService;


    /**
     * Makes initialize and release each take effect once per cycle: a second initialize is a no-op
     * until release flips the flag back.
     */
    private AtomicBoolean isInitialized = new AtomicBoolean();

    /**
     * 当前connect守护的mac
     */
    private volatile String currentMacAddress;

    /**
     * Both wrap the looper of the same thread, so Rx work subscribed on the scheduler and
     * callbacks posted to the handler run one at a time, in order.
     */
    private Scheduler handlerScheduler;
    private Handler mHandler;

    /**
     * Non-null while one connect-and-notify request is pending; a second request fails at once,
     * and the service callbacks fail or complete it and then null it.
     */
    private volatile CompletableEmitter connectAndEnableNotifyEmitter;

    private BluetoothListener mListener;

    /**
     * Written by the caller and read on the service's callback thread, hence volatile.
     */
    private volatile DataConsumer dataConsumer;

    /**
     * Only reachable through getInstance, which hands out the holder's single instance.
     */
    private BleClient() {
    }

    public void setBluetoothListener(BluetoothListener listener) {
        mListener = listener;
    }

    public static BleClient getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void initialize(Context context) {
        // compareAndSet makes concurrent or repeated calls bind, register and start the thread
        // only once.
        if (isInitialized.compareAndSet(false, true)) {
            // ble service in main thread
            context.bindService(
                    new Intent(context, BleService.class),
                    mConnection,
                    Context.BIND_AUTO_CREATE);

            // 检测蓝牙状态
            context.registerReceiver(
                    mBluetoothMonitorReceiver,
                    makeBluetoothMonitorFilter());

            HandlerThread thread = new HandlerThread("ble_client");
            thread.start();
            mHandler = new Handler(thread.getLooper());
            // The scheduler shares the handler's looper, so subscribeOn(handlerScheduler) and
            // mHandler.post land on one thread.
            handlerScheduler = AndroidSchedulers.from(thread.getLooper());

        }
    }

    /**
     * Only runs when initialized. Receiver and service are detached first, so no broadcast arrives
     * after teardown. The service can still call back, e.g. for the disconnect below; the
     * callbacks find mHandler null and drop the event.
     */
    public void release(Context context) {
        // The same flag swap means a release without initialize, or a second release, does
        // nothing.
        if (isInitialized.compareAndSet(true, false)) {

            try {
                context.unregisterReceiver(
                        mBluetoothMonitorReceiver);
                context.unbindService(mConnection);
            } catch (Exception e) {
                Log.e(TAG, "release: ", e);
            }
            // Disconnect runs while mBleService is still set, because disconnect needs the
            // service; clearing the mac here stops later writes at once.
            if (!TextUtils.isEmpty(currentMacAddress)) {
                disconnect();
                currentMacAddress = null;
            }
            mBleService = null;
            // quitSafely lets messages already due run and drops later ones; nulling mHandler
            // makes new callbacks return early.
            mHandler.getLooper().quitSafely();
            mHandler = null;
            handlerScheduler = null;
        }
    }

    public void setDataConsumer(DataConsumer consumer) {
        dataConsumer = consumer;
    }


    boolean isBluetoothOpen() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without an adapter counts as Bluetooth off.
        return bluetoothAdapter == null ? false : bluetoothAdapter.isEnabled();
    }

    public String getCurrentMacAddress() {
        return currentMacAddress;
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, "onServiceDisconnected()");
        }

        @Override
        public void onServiceConnected(ComponentName name, final IBinder service) {
            setBleService(service);
        }
    };

    /**
     * Casts the binder to the service's local binder and registers mBleCallBack, so every
     * connection event in this class comes from that callback object.
     */
    private void setBleService(final IBinder service) {
        BleService.LocalBinder binder =
                (BleService.LocalBinder) service;
        mBleService = binder.getService(mBleCallBack);

        // 6 * 1000 gives a 6000 ms connect timeout; when it expires the service reports
        // onConnectTimeout.
        mBleService.setConnectTimeout(6 * 1000);

        mBleService.initialize();
        mBleService.setDecode(false);

    }

    public BluetoothDevice getConnectedDevice() {
        // Copied into a local so a concurrent clear cannot turn the checked value into null before
        // getRemoteDevice.
        String address = currentMacAddress;
        if (address == null) {
            return null;
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter.getRemoteDevice(address);
    }

    /**
     * Plain connect without a pending emitter: the result only tells whether the service accepted
     * the request, and the callbacks still set or clear currentMacAddress.
     */
    public boolean connect(String address) {
        boolean ret = false;
        if (mBleService != null) {
            ret = mBleService.connect(address, false);
        } else {
            Log.w(TAG, "connect: mBleService is null");
        }
        return ret;
    }

    public Completable connectAndEnableNotifyCharacter(String macAddress) {
        // These checks run when the method is called, not at subscription, so a failure comes back
        // as an already-failed Completable.
        if (!isInitialized.get()) {
            Log.w(TAG, "connectAndEnableNotifyCharacter: 未初始化");
            return Completable.error(new Throwable("蓝牙模块未初始化"));
        }
        if (TextUtils.isEmpty(macAddress)) {
            Log.w(TAG, "connectAndEnableNotifyCharacter: 传入mac 地址为空");
            return Completable.error(new Throwable("传入mac 地址为空"));
        }

        BluetoothAdapter bluetoothAdapter =
                BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.i(TAG, "connectAndEnableNotifyCharacter: 不支持蓝牙或蓝牙未打开");
            return Completable.error(new Throwable("不支持蓝牙或蓝牙未打开"));
        }

        // Runs on the handler thread at subscription, in the same queue as the callbacks, so the
        // checks and the emitter assignment cannot interleave with them.
        return Completable.create(emitter -> {
            if (connectAndEnableNotifyEmitter != null) {
                Log.w(TAG, "connectAndEnableNotifyCharacter: 正在进行连接");
                emitter.onError(new Throwable("当前正在进行连接"));
                return;
            }
            // Example: with "A" already current, a request for "A" completes at once; a request
            // for "B" logs "A" and goes on to connect "B".
            if (macAddress.equals(currentMacAddress)) {
                Log.d(TAG, "connectAndEnableNotifyCharacter: 已连接上指定的设备");
                emitter.onComplete();
                return;
            }

            if (currentMacAddress != null) {
                Log.w(TAG, "connectAndEnableNotifyCharacter: " + currentMacAddress);
            }

            // On false no emitter is stored, so a later request is not blocked by this failed one.
            boolean ret = mBleService.connect(macAddress, false);
            if (!ret){
                Log.w(TAG, "connectAndEnableNotifyCharacter: 厂商sdk 返回false");
                emitter.onError(new Throwable("连接失败"));
                return;
            }

            // emitter 会在具体几个地方置为null
            connectAndEnableNotifyEmitter = emitter;
        }).subscribeOn(handlerScheduler);
    }

    @Override
    public Completable write(DataProvider provider) {
        Completable completable =
                Completable.create(subscriber -> {
                    // An empty mac means the link was never set up, was lost, or notification
                    // enabling failed, since all of those clear it.
                    if (TextUtils.isEmpty(currentMacAddress)) {
                        Log.e(TAG, "write: 未连接、连接断开或丢失mac 地址");
                        subscriber.onError(new Throwable("未连接"));
                        return;
                    }

                    // provider.getData() is called at subscription time, on the thread the work
                    // runs on, not when write is called.
                    byte[] bytes = provider.getData();
                    boolean writeStarted = mBleService.send(currentMacAddress, bytes, false);
                    if (writeStarted) {
                        Log.v(TAG, "write: 数据发送成功：" + PacketUtils.bytesToHexStr(bytes));
                        subscriber.onComplete();
                    } else {
                        Log.w(TAG, "write: 数据发送失败：" + PacketUtils.bytesToHexStr(bytes));
                        subscriber.onError(new Throwable("数据发送失败"));
                    }
                });
        // Calls made on the ble_client thread itself run synchronously instead of being queued
        // again; this reads mHandler, so initialize must already have run.
        if (mHandler.getLooper().getThread() != Thread.currentThread()) {
            completable = completable.subscribeOn(handlerScheduler);
        }

        return completable;
    }

    @Override
    public Scheduler getWriteScheduler() {
        return handlerScheduler;
    }


    // 监控bluetooth 有没有打开
    private final BroadcastReceiver mBluetoothMonitorReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // ACL disconnects are only logged; clearing state on a lost link is left to
                    // the service's onDisconnected callback.
                    switch (intent.getAction()) {
                        case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                            Log.w(TAG, "onReceive: 系统广播 --- 蓝牙设备连接断开");
                            break;
                        case BluetoothDevice.ACTION_ACL_CONNECTED:
                            Log.d(TAG, "onReceive: 系统广播 --- 蓝牙设备连接");
                            Toast.show("蓝牙设备已连接");
                            if (mListener != null) {
                                mListener.onDeviceConnected();
                            }
                            break;
                        case BluetoothAdapter.ACTION_STATE_CHANGED:
                            // A missing extra reads as 0, which matches neither STATE_ON nor
                            // STATE_OFF, so nothing happens; the turning-on and turning-off states
                            // are ignored the same way.
                            int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                            switch (blueState) {
                                case BluetoothAdapter.STATE_ON:
                                    Toast.show("蓝牙已经打开");
                                    Log.d(TAG, "onReceive: 系统广播 --- STATE_ON");
                                    if (mListener != null) {
                                        mListener.onBluetoothOn();
                                    }

                                    break;
                                case BluetoothAdapter.STATE_OFF:
                                    Toast.show("蓝牙已经关闭");
                                    Log.d(TAG, "onReceive: 系统广播 --- STATE_OFF");
                                    if (mListener != null) {
                                        mListener.onBluetoothOff();
                                    }
                                    break;
                            }
                            break;
                    }
                }
            };

    /**
     * Each connection callback copies mHandler once, returns if release has nulled it, and posts
     * its work so every state change happens on the ble_client thread.
     */
    private final BleCallBack mBleCallBack = new BleCallBack() {

        @Override
        public void onConnected(String address) {
            Handler handler = mHandler;
            if (handler == null) {
                return;
            }
            handler.post(() -> {
                Log.i(TAG, "连接成功，尚未开启notification 通道：" + address);
                if (connectAndEnableNotifyEmitter == null) {
                    Log.w(TAG, "onConnected: 没有在进行连接，但是收到连接成功的回调");
                }
                // Only records the address; the pending request is completed later, after services
                // are discovered and notification is enabled.
                currentMacAddress = address;
            });
        }

        @Override
        public void onConnectTimeout(String address) {
            Handler handler = mHandler;
            if (handler == null) {
                return;
            }
            handler.post(() -> {
                // Clears the mac before failing the request, so a write issued after the error
                // already sees no connection.
                currentMacAddress = null;
                if (connectAndEnableNotifyEmitter == null) {
                    Log.e(TAG, "onConnectTimeout: 没有在进行连接，但是收到连接超时");
                } else {
                    Log.w(TAG, "onConnectTimeout() 连接超时：" + address);
                    connectAndEnableNotifyEmitter.onError(new Throwable("连接超时"));
                    connectAndEnableNotifyEmitter = null;
                }
            });
        }

        /**
         * on ble connection state error
         */
        @Override
        public void onConnectionError(String address, int errorCode, int newState) {
            Handler handler = mHandler;
            if (handler == null) {
                return;
            }
            handler.post(() -> {
                currentMacAddress = null;
                // With no pending request this is the loss of an established link, so the user
                // gets a toast instead of a failed Completable.
                if (connectAndEnableNotifyEmitter == null) {
                    Log.e(TAG, "onConnectionError: "
                            + "没有在进行连接，但是收到连接错误 - "
                            + address
                            + ", error code: "
                            + errorCode
                            + ", newState: "
                            + newState);
                    Toast.show("蓝牙连接已断开");
                } else {
                    Log.w(TAG, "onConnectionError: ");
                    connectAndEnableNotifyEmitter.onError(new Throwable("连接出错，错误码：" +
                            errorCode + ", newState: " + newState));
                    connectAndEnableNotifyEmitter = null;
                }
            });
        }

        @Override
        public void onDisconnected(String address) {
            // A disconnect during connecting fails the pending connect emitter, since no timeout,
            // error or discovery callback follows it.
            Handler handler = mHandler;
            if (handler == null) {
                return;
            }
            handler.post(() -> {
                Log.i(TAG, "onDisconnected() - " + address);
                currentMacAddress = null;
                Toast.show("蓝牙设备已断开");
                if (connectAndEnableNotifyEmitter != null) {
                    connectAndEnableNotifyEmitter.onError(new Throwable("连接断开"));
                    connectAndEnableNotifyEmitter = null;
                }

                if (mListener != null) {
                    mListener.onDeviceDisconnected();
                }
            });
        }

        // enable notification 300ms after services are discovered
        @Override
        public void onServicesDiscovered(String address) {
            Handler handler = mHandler;
            if (handler == null) {
                return;
            }
            // The 300 ms delay runs on the handler thread, so a disconnect posted meanwhile is
            // handled before notification is enabled.
            handler.postDelayed(() -> {
                boolean notifyResult = mBleService.enableNotification(address);
                if (notifyResult) {
                    // The mac is set here only when enableNotification returns true; on false it
                    // is cleared, so write refuses until a new connect succeeds.
                    currentMacAddress = address;
                    if (connectAndEnableNotifyEmitter != null) {
                        Log.i(TAG, "onServicesDiscovered: 启用notification 通道成功");
                        connectAndEnableNotifyEmitter.onComplete();
                        connectAndEnableNotifyEmitter = null;
                    } else {
                        Log.w(TAG, "onServicesDiscovered: 启用notification 通道成功，但是emitter 为null");
                    }

                } else {
                    Log.w(TAG, "onServicesDiscovered: 启用notification 通道失败");
                    currentMacAddress = null;
                    if (connectAndEnableNotifyEmitter != null) {
                        connectAndEnableNotifyEmitter.onError(new Throwable("启用notification 通道失败"));
                        connectAndEnableNotifyEmitter = null;
                    }
                }

            }, 300);
        }

        @Override
        public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
            // Not posted to the handler: the consumer is called on whatever thread the service
            // delivers notifications on, and without a consumer the bytes are dropped after
            // logging.
            byte[] bytes = characteristic.getValue();
            if (dataConsumer != null) {
                dataConsumer.onDataReceived(bytes);
            } else {
                Log.w(TAG, "onNotify: no consumer for data: " + PacketUtils.bytesToHexStr(bytes));
            }
        }

        @Override
        public void onCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status) {
            // Any status other than GATT_SUCCESS is only logged; the write Completable has
            // already completed once send() returned true.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                byte[] bytes = characteristic.getValue();
                Log.w(TAG, "onCharacteristicWrite: 数据发送失败：" + PacketUtils.bytesToHexStr(bytes));
            }

        }

        @Override
        public void onDescriptorWrite(String address, BluetoothGattDescriptor descriptor, int status) {
            // A failed descriptor write is only logged; the outcome of the pending request was
            // already decided from enableNotification's return value.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                byte[] bytes = descriptor.getValue();
                Log.w(TAG, "onDescriptorWrite: descriptor 写入失败：" + PacketUtils.bytesToHexStr(bytes));
            }
        }
    };

    /**
     * 返回连接状态
     *
     * @return true,  已经连接；
     * false, 没有连接
     */
    public boolean isConnected(String macAddress) {
        // Asks the service rather than currentMacAddress, so this is true as soon as the link is
        // up, even before notification is enabled; a null mac or an unbound service gives false.
        return mBleService != null &&
                macAddress != null &&
                mBleService.getConnectionState(macAddress) ==
                        BluetoothGatt.STATE_CONNECTED;
    }

    private IntentFilter makeBluetoothMonitorFilter() {
        IntentFilter intentFilter = new IntentFilter();
        // Adapter on/off plus ACL link up and down are the only broadcasts the receiver handles.
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); // 蓝牙启闭
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        return intentFilter;
    }

    /**
     * Only asks the service to disconnect; currentMacAddress and any pending request are cleared
     * when onDisconnected arrives.
     */
    public void disconnect() {
        if (mBleService != null) {
            if (currentMacAddress == null) {
                Log.w(TAG, "disconnect: currentMacAddress is null");
            } else {
                mBleService.disconnect(currentMacAddress);
            }
        }
    }

    public void stopLeScan() {
        LeScanner.stopScan();
    }


    public Single<List<BluetoothDevice>> startLeScan(long millis) {
        // All three checks run at call time and return an already-failed Single.
        if (!isBluetoothOpen()) {
            Log.d(TAG, "startLeScan：蓝牙未打开");
            return Single.error(new Throwable("蓝牙未打开"));
        }
        if (!LeScanner.hasLocationPermission(ContextProvider.getContext())) {
            Log.d(TAG, "startLeScan: 未授予位置权限");
            return Single.error(new Throwable("无法扫描蓝牙，请在设置中授予APP定位权限"));
        }
        if (!LeScanner.isLocationEnabled(ContextProvider.getContext())) {
            Log.d(TAG, "startLeScan: 位置服务没开启");
            return Single.error(new Throwable("请打开位置服务，否则无法扫描蓝牙设备"));
        }

        // The scan runs on the handler thread until millis elapse (e.g. 5000 gives a 5 s window)
        // or the scanner stops; every named result seen is collected into one list, repeats
        // included, and a scan failure fails the Single.
        return startLeScan()
                .subscribeOn(handlerScheduler)
                .takeUntil(Observable.timer(millis, TimeUnit.MILLISECONDS, handlerScheduler))
                .doOnComplete(() -> {
                    Log.w(TAG, "startLeScan: doOnComplete");
                    stopLeScan();
                })
                .toList();
    }

    private Observable<BluetoothDevice> startLeScan() {
        return Observable.create(subscriber -> {
            // Disposal, and the end after an error, stop the scanner.
            subscriber.setCancellable(LeScanner::stopScan);
            LeScanner.startScan(new OnLeScanListener() {
                @Override
                public void onScanStart() {

                }

                @Override
                public void onLeScan(LeScanResult leScanResult) {
                    BluetoothDevice bluetoothDevice = leScanResult.getDevice();
                    String name = bluetoothDevice.getName();
                    // Results with a null or empty name are skipped.
                    if (!TextUtils.isEmpty(name)) {
                        subscriber.onNext(bluetoothDevice);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    subscriber.onError(new Throwable("扫描蓝牙设备出错：" + errorCode));
                }

                @Override
                public void onScanStop() {
                    // A scanner stop ends the stream, so the list is emitted even before the timer
                    // fires.
                    subscriber.onComplete();
                }
            });
        });
    }

    /**
     * Interface fields are implicitly static final, so the single instance is created when
     * getInstance first touches this holder.
     */
    private interface InstanceHolder {
        BleClient INSTANCE = new BleClient();
    }

    /**
     * The adapter on/off and device-connected events come from the broadcast receiver on the main
     * thread; onDeviceDisconnected comes from the ble_client thread.
     */
    public interface BluetoothListener {

        void onBluetoothOn();

        void onBluetoothOff();

        void onDeviceConnected();

        void onDeviceDisconnected();
    }
}
