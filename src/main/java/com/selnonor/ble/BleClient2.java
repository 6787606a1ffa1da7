/*
 * Keeps one BLE GATT link to a single device from a process-wide singleton, and runs all
 * connection state changes on one HandlerThread. System broadcasts (ACL connect and disconnect,
 * adapter on and off) and GATT callbacks only post Messages, and MyHandler dispatches them, so
 * connectingMac, the emitter and the GATT are changed on that thread. A connect runs in this
 * order: connectAndEnableNotifyCharacter, then connectInternal on the handler thread, which
 * records the attempt and a timeout. The ACL_CONNECTED broadcast then drives onConnected, service
 * discovery, onServicesDiscovered and a delayed enableNotify, which sets connectedMac and
 * completes the caller's Completable. initialize must run before connect, write, disconnect or
 * scan, since they post to or subscribe on the handler; release ends its thread. Incoming
 * notifications go to the DataConsumer on the handler thread, and writes run on that same thread.
 */
package com.selnonor.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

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
import io.reactivex.disposables.Disposable;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements DataWriter, so callers send bytes through write and may schedule follow-up work on
 * getWriteScheduler, the same thread that handles connection events.
 */
public class BleClient2 implements DataWriter {
    public static final String TAG = "BleClient2";

    /**
     * The device must expose this service with both characteristics, and the notify characteristic
     * must carry the descriptor that enableNotify writes. If any of them is missing, the pending
     * attempt ends through onConnectError.
     */
    private static final UUID BLE_SERVICE_UUID = UUID.fromString("00001000-0000-1000-8000-00805f9b34fb");
    private static final UUID BLE_WRITE_CHARACTERISTIC_UUID = UUID.fromString("00001001-0000-1000-8000-00805f9b34fb");
    private static final UUID BLE_NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("00001002-0000-1000-8000-00805f9b34fb");
    private static final UUID BLE_NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    // message what 的定义
    private static final int MSG_ON_CONNECTED = 1;
    private static final int MSG_ON_DISCONNECTED = 2;
    /**
     * Posted 6000 ms after connectInternal starts an attempt. It is removed once service discovery
     * starts or when onConnectFailed runs; otherwise onConnectTimeout ends the attempt.
     */
    private static final int MSG_CONNECT_TIMEOUT = 3;
    private static final int MSG_ON_SERVICE_DISCOVERED = 4;
    private static final int MSG_ENABLE_NOTIFY_CHARACTER = 5;
    private static final int MSG_ON_DATA_RECEIVED = 6;
    private static final int MSG_DISCONNECT = 7;
    private static final int MSG_RELEASE = 8;

    /**
     * Set in onServicesDiscovered during an attempt and used by write once connectedMac is
     * non-null.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;
    /**
     * Replaced by each connectInternal call and closed by the failure, timeout and disconnect
     * paths; the field itself keeps the last GATT object.
     */
    private BluetoothGatt mBluetoothGatt;
    private Context mContext;

    /**
     * Both are bound to the one ble_client looper, so messages posted to mHandler and work
     * subscribed on handlerScheduler run in order on the same thread.
     */
    private Handler mHandler;
    private Scheduler handlerScheduler;

    private BluetoothListener mListener;

    /**
     * Pairs initialize with release: each succeeds only when the flag flips, so repeated calls of
     * either are no-ops.
     */
    private AtomicBoolean isInitialized = new AtomicBoolean();

    private BleClient2() {}

    public void setBluetoothListener(BluetoothListener listener) {
        mListener = listener;
    }

    /**
     * Set only when enableNotify succeeds and cleared by onDisconnected. It is volatile because
     * write, getCurrentMacAddress and the RSSI timer read it from other threads. connectingMac is
     * non-null exactly while an attempt is pending and is changed only on the handler thread.
     */
    private volatile String connectedMac;
    private String connectingMac;

    private volatile DataConsumer dataConsumer;
    private volatile Disposable updateRssiDisposable;
    private volatile int rssi;
    /**
     * The pending caller's emitter. Each ending path signals it once and then nulls it, so a later
     * timeout or failure for the same attempt finds null and only logs.
     */
    private volatile CompletableEmitter connectAndEnableNotifyEmitter;

    /**
     * The holder class is initialised on the first call, and JVM class initialisation makes the
     * single instance creation thread-safe.
     */
    public static BleClient2 getInstance() {
        return BleClient2.InstanceHolder.INSTANCE;
    }

    public interface BluetoothListener {
        void onBluetoothOff();
        void onBluetoothOn();
        void onDeviceConnected();
        void onDeviceDisconnected();
    }

    private static final class InstanceHolder {
        static final BleClient2 INSTANCE = new BleClient2();
    }

    private final class MyHandler extends Handler {

        MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each case runs on the handler thread, so the state fields need no locking between
            // these branches.
            switch (msg.what) {
                case MSG_ON_CONNECTED:
                    String address = (String) msg.obj;
                    onConnected(address);
                    break;
                case MSG_ON_DISCONNECTED:
                    // A disconnect of the pending device, or one with no address, that arrives
                    // while a connection attempt is pending counts as a failed attempt and is not
                    // treated as losing an established link. The adapter-off broadcast sends this
                    // message with no address, so onDisconnected must accept null.
                    if (BleClient2.this.connectingMac != null
                            && (msg.obj == null || BleClient2.this.connectingMac.equals(msg.obj))) {
                        onConnectFailed();
                    } else {
                        address = (String) msg.obj;
                        onDisconnected(address);
                    }
                    break;
                case MSG_ON_SERVICE_DISCOVERED:
                    onServicesDiscovered(msg.arg1);
                    break;
                case MSG_ENABLE_NOTIFY_CHARACTER:
                    enableNotify((BluetoothGattCharacteristic) msg.obj);
                    break;
                case MSG_ON_DATA_RECEIVED:
                    // A notification with no consumer set is logged as hex and dropped.
                    byte[] bytes = (byte[])msg.obj;
                    if (dataConsumer != null) {
                        dataConsumer.onDataReceived(bytes);
                    } else {
                        Log.w(TAG, "onNotify: no consumer for data: " + PacketUtils.bytesToHexStr(bytes));
                    }
                    break;
                case MSG_CONNECT_TIMEOUT:
                    onConnectTimeout();
                    break;
                case MSG_DISCONNECT:
                    disconnectInternal();
                    break;
                case MSG_RELEASE:
                    // quitSafely lets messages already due run first, so a MSG_DISCONNECT queued
                    // just before release still runs. After this the handler fields are null, and
                    // any later call that posts to mHandler or subscribes on handlerScheduler will
                    // fail. An initialize that came first has already put its own handler and
                    // scheduler there, and they stay.
                    getLooper().quitSafely();
                    if (mHandler == this) {
                        mHandler = null;
                        handlerScheduler = null;
                    }
                    break;
            }
        }
    }

    /**
     * Runs on the main thread and forwards device events to the handler. ACL broadcasts arrive for
     * every device, so onConnected and onDisconnected compare addresses themselves.
     */
    private final BroadcastReceiver mBluetoothMonitorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothDevice.ACTION_ACL_CONNECTED: // 蓝牙设备连接
                    Log.d(TAG, "onReceive: 系统广播 --- 蓝牙设备连接");
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String address = device.getAddress();
                    Message.obtain(mHandler, MSG_ON_CONNECTED, address).sendToTarget();

                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED: // 蓝牙设备断开
                    Log.d(TAG, "onReceive: 系统广播 --- 蓝牙设备断开");
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    address = device.getAddress();
                    Message.obtain(mHandler, MSG_ON_DISCONNECTED, address).sendToTarget();
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing state extra gives 0, which matches neither case and is ignored.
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

                            // Posted with no address. If an attempt is pending it fails the
                            // attempt; otherwise onDisconnected drops whichever link is connected.
                            Message.obtain(mHandler, MSG_ON_DISCONNECTED).sendToTarget();

                            // Listeners are called here directly on the main thread, unlike the
                            // device callbacks, which run on the handler thread.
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
     * The receiver is registered on the passed context, so release should get the same context for
     * unregisterReceiver to match. The looper is created before mHandler and handlerScheduler are
     * assigned.
     */
    public void initialize(Context context) {
        if (isInitialized.compareAndSet(false, true)) {
            Log.i(TAG, "initialize: ");

            context.registerReceiver(mBluetoothMonitorReceiver, makeBluetoothMonitorFilter());
            mContext = context.getApplicationContext();

            HandlerThread handlerThread = new HandlerThread("ble_client");
            handlerThread.start();

            mHandler = new MyHandler(handlerThread.getLooper());
            handlerScheduler = AndroidSchedulers.from(handlerThread.getLooper());

        }
    }

    /**
     * disconnect is posted before MSG_RELEASE, so the link is closed on the handler thread before
     * its looper quits. A failed unregister is only logged and release continues.
     */
    public void release(Context context) {
        if (isInitialized.compareAndSet(true, false)) {
            try {
                context.unregisterReceiver(mBluetoothMonitorReceiver);
                Log.i(TAG, "release: ");
            } catch (Exception e) {
                Log.e(TAG, "release: " + e.getMessage());
            }

            disconnect();
            Message.obtain(mHandler, MSG_RELEASE).sendToTarget();
        }
    }

    /**
     * 为蓝牙设备收到的数据设置消费者（观察者）
     */
    public void setDataConsumer(DataConsumer consumer) {
        dataConsumer = consumer;
    }


    /**
     * 检查蓝牙是否已打开
     */
    public boolean isBluetoothOpen() {
        // A device with no Bluetooth adapter reports false rather than failing.
        boolean opened;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.w(TAG, "isBluetoothOpen: adapter == null");
            opened = false;
        } else {
            opened = bluetoothAdapter.isEnabled();
        }

        return opened;

    }

    public String getCurrentMacAddress() {
        return connectedMac;
    }

    public BluetoothDevice getConnectedDevice() {
        // Reads the volatile field once, so a concurrent clear between the null check and
        // getRemoteDevice cannot change the address used.
        String mac = connectedMac;
        if (mac == null) {
            return null;
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter.getRemoteDevice(mac);
    }

    public int getBleDistance() {
        return 0;
    }

    /**
     * Observable.interval ticks on RxJava's computation scheduler every 1000 ms and asks the GATT
     * for RSSI; results are only logged by onReadRemoteRssi. A second call while the timer runs
     * only logs. The timer stops itself when a read is refused and either the GATT has no device
     * or nothing is connected.
     */
    public void keepUpdateRssi() {
        if (updateRssiDisposable != null) {
            Log.d(TAG, "keepUpdateRssi: ");
        } else {
            updateRssiDisposable = Observable.interval(1000, TimeUnit.MILLISECONDS)
                    .subscribe(num -> {
                        boolean invoked = mBluetoothGatt.readRemoteRssi();
                        if (!invoked) {
                            if (mBluetoothGatt.getDevice() != null && connectedMac != null) {
                                Log.d(TAG, "keepUpdateRssi: readRemoteRssi failed on connected status");
                            } else {
                                Log.d(TAG, "keepUpdateRssi: connectedMac == null ? " + (connectedMac == null));
                                updateRssiDisposable.dispose();
                                updateRssiDisposable = null;
                            }
                        }
                    }, throwable -> {
                        Log.w(TAG, "keepUpdateRssi: error: " + throwable.getMessage());
                        updateRssiDisposable = null;
                    });
        }
    }

    /**
     * Can be called at any time; with no running timer it only logs.
     */
    public void stopUpdateRssi() {
        if (updateRssiDisposable != null) {
            Log.d(TAG, "stopUpdateRssi: ");
            updateRssiDisposable.dispose();
            updateRssiDisposable = null;
        } else {
            Log.d(TAG, "stopUpdateRssi: updateRssiDisposable is null");
        }
    }

    /**
     * The three checks run when this method is called, not at subscription. The returned
     * Completable does nothing until subscribed, then runs connectInternal on the handler thread.
     * It completes once notifications are enabled, or at once if that same address is already
     * connected, and errors on timeout, a failed link, or a missing service, characteristic or
     * descriptor.
     */
    public Completable connectAndEnableNotifyCharacter(String mac) {
        if (!isInitialized.get()) {
            Log.w(TAG, "connectAndEnableNotifyCharacter: 未初始化");
            return Completable.error(new Throwable("蓝牙模块未初始化"));
        }

        if (TextUtils.isEmpty(mac)) {
            Log.w(TAG, "connectAndEnableNotifyCharacter: 传入mac 地址为空");
            return Completable.error(new Throwable("传入mac 地址为空"));
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Log.i(TAG, "connectAndEnableNotifyCharacter: 不支持蓝牙或蓝牙未打开");
            return Completable.error(new Throwable("不支持蓝牙或蓝牙未打开"));
        }

        return Completable
                .create(emitter -> connectInternal(mac, emitter))
                .subscribeOn(handlerScheduler);
    }

    @Override
    public Completable write(@NonNull DataProvider provider) {
        // Runs at subscription time. Completion only means writeCharacteristic accepted the
        // request; a bad status from the device reaches onCharacteristicWrite, which only logs it.
        Completable completable = Completable.create(subscriber -> {
            if (connectedMac == null) {
                Log.e(TAG, "write: 未连接、连接断开或丢失mac 地址");
                subscriber.onError(new BleConnectionException("未连接"));
                return;
            }
            byte[] data = provider.getData();
            boolean valueSetInvoked = mWriteCharacteristic.setValue(data);
            if (!valueSetInvoked) {
                subscriber.onError(new Throwable("数据发送失败"));
                return;
            }
            boolean writeInvoked = mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
            if (writeInvoked) {
                Log.v(TAG, "write: 数据发送成功：" + PacketUtils.bytesToHexStr(data));
                subscriber.onComplete();
            } else {
                Log.w(TAG, "write: 数据发送失败：" + PacketUtils.bytesToHexStr(data));
                subscriber.onError(new Throwable("数据发送失败"));
            }
        });
        // 不在 handler 线程时切换到 handler 线程执行
        if (mHandler.getLooper().getThread() != Thread.currentThread()) {
            // On the handler thread the write runs inline instead of being posted behind queued
            // messages.
            completable = completable.subscribeOn(handlerScheduler);
        }
        return completable;
    }

    @Override
    public Scheduler getWriteScheduler() {
        return handlerScheduler;
    }

    private IntentFilter makeBluetoothMonitorFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // 设备断开广播
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registers only these three actions, so onReceive sees no others.
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED); // 设备连接广播
        return intentFilter;
    }

    /**
     * Posting rather than calling directly keeps GATT access on the handler thread and runs the
     * disconnect after messages already queued.
     */
    public void disconnect() {
        Message.obtain(mHandler, MSG_DISCONNECT).sendToTarget();
    }

    public Single<List<BluetoothDevice>> startLeScan(long timeout) {
        // Only the subscription moves to the handler thread; the scan's results are whatever
        // BleScanner's Single emits.
        return BleScanner.startScan(timeout).subscribeOn(handlerScheduler);
    }

    /**
     * These callbacks arrive on a Binder thread and only post messages or log. STATE_CONNECTED is
     * just logged, because the ACL_CONNECTED broadcast is what moves an attempt on to service
     * discovery.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                Log.i(TAG, "onConnectionStateChange: 连接成功，address: " + address
                        + ", connectingMac: " + connectingMac
                        + ", status: " + (status == BluetoothGatt.GATT_SUCCESS ? "GATT_SUCCESS" : status));
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                Log.i(TAG, "onConnectionStateChange: 连接失败或正常断开，status: " + status + "，address: " + address + ", connectingMac: " + connectingMac);
                // The ACL_DISCONNECTED broadcast can report the same event, so onDisconnected may
                // see it twice; the second time connectedMac is already null and it only logs.
                Message.obtain(mHandler, MSG_ON_DISCONNECTED, address).sendToTarget();
            } else {
                Log.i(TAG, "onConnectionStateChange: 连接中，状态发生变化，status= " + status + ", NewStates=" + newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Message message = Message.obtain(mHandler, MSG_ON_SERVICE_DISCOVERED);
            // The GATT status goes in arg1, and onServicesDiscovered checks it for GATT_SUCCESS.
            message.arg1 = status;
            message.sendToTarget();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            // The value array read here is handed to the handler, which passes it to the consumer.
            Message.obtain(mHandler, MSG_ON_DATA_RECEIVED, data).sendToTarget();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only failed writes are reported, as a log with the characteristic's current value.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                byte[] data = characteristic.getValue();
                Log.w(TAG, "onCharacteristicWrite: 数据发送失败：" + PacketUtils.bytesToHexStr(data));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status!= BluetoothGatt.GATT_SUCCESS) {
                byte[] data = descriptor.getValue();
                Log.w(TAG, "onDescriptorWrite: descriptor 写入失败：" + PacketUtils.bytesToHexStr(data));
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // The reading is only logged here.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "onReadRemoteRssi: " + rssi);
            } else {
                Log.d(TAG, "onReadRemoteRssi: not GATT_SUCCESS, status: " + status);
            }
        }

    };

    /**
     * Runs on the handler thread. A second attempt while one is pending errors at once. A request
     * for the connected address completes at once. A different address first tears down the
     * current link. The emitter and the 6000 ms timeout are set before connectGatt so that every
     * ending path can find them.
     */
    private void connectInternal(String mac, CompletableEmitter emitter) {
        Log.d(TAG, "connectInternal: " + mac);

        if (connectingMac != null) {
            Log.w(TAG, "connectInternal: 正在进行连接：" + connectingMac);
            emitter.onError(new Throwable("当前正在进行连接"));
            return;
        } if (connectedMac != null) {
            if (connectedMac.equals(mac)) {
                Log.d(TAG, "connectInternal: 已连接上指定的设备");
                emitter.onComplete();
                return;
            } else {
                Log.d(TAG, "connectInternal: 连接着其他设备：" + connectedMac);
                disconnectInternal();
            }
        }

        connectAndEnableNotifyEmitter = emitter;

        Message message = Message.obtain(mHandler, MSG_CONNECT_TIMEOUT);
        mHandler.sendMessageDelayed(message, 6000);

        connectingMac = mac;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        // Below API 21 connectGatt takes no transport. On API 21–22 the transport overload is
        // reached by reflection. From API 23 the public overload asks for an LE link.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
            Log.d(TAG, "connectInternal: SDK_INT < 21");
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                // The four-argument connectGatt with a transport is looked up reflectively on API
                // 21–22. BluetoothDevice.TRANSPORT_LE asks for an LE link rather than classic. If
                // the lookup or call fails, the three-argument form is used.
                Method connectGattMethod = BluetoothDevice
                        .class
                        .getDeclaredMethod("connectGatt",
                                Context.class, boolean.class, BluetoothGattCallback.class, int.class);
                mBluetoothGatt =
                        (BluetoothGatt)connectGattMethod
                                .invoke(device, mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                Log.d(TAG, "connectInternal: 21 <= SDK_INT < 23");
            } catch (Exception e) {
                Log.e(TAG, "connectInternal: 21 <= SDK_INT < 23, reflect failed, msg: " + e.getMessage() );
                mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
            }
        } else {
            mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            Log.d(TAG, "connectInternal: SDK_INT >= 23");
        }
    }

    /**
     * A connected link only has its GATT closed; connectedMac is cleared later when onDisconnected
     * receives the disconnect report. A pending attempt is closed but its emitter is not signalled
     * and its timeout is left queued, so the caller's Completable errors through onConnectTimeout.
     */
    private void disconnectInternal() {
        if (connectedMac != null) {
            Log.d(TAG, "disconnectInternal: 断开连接：" + connectedMac);
            mBluetoothGatt.close();
        } else if (connectingMac != null) {
            Log.w(TAG, "disconnectInternal: 正在进行连接: " + connectingMac);
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
            }
            connectingMac = null;
        } else {
            Log.i(TAG, "disconnectInternal: 非连接状态");
        }

        connectingMac = null;
    }

    private void onConnectTimeout() {
        // A still pending attempt has its GATT closed, which ends it in the stack. A late
        // ACL_CONNECTED then takes the "not connecting" branch and disconnects the GATT.
        if (connectingMac != null && mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // Cleared even when no attempt was pending, so the timeout also ends an attempt whose GATT
        // was never created.
        connectingMac = null;
        if (connectAndEnableNotifyEmitter != null) {
            Log.w(TAG, "onConnectTimeout: 连接超时");
            connectAndEnableNotifyEmitter.onError(new Throwable("连接超时！"));
            connectAndEnableNotifyEmitter = null;
        } else {
            Log.w(TAG, "onConnectTimeout: 连接超时，connectAndEnableNotifyEmitter = null");
        }
    }

    /**
     * Called for every ACL_CONNECTED broadcast, so the address checks filter out links of other
     * devices.
     */
    private void onConnected(String address) {
        // An ACL connect for an address that is neither pending nor connected has the GATT
        // disconnected only when that GATT is of this address, an ended attempt; other devices
        // are ignored. An ACL connect for a different address while one is pending is ignored.
        if (connectingMac == null) {
            if (address.equals(connectedMac)) {
                Log.w(TAG, "onConnected: 已连接的 mac：" + address);
            } else {
                Log.w(TAG, "onConnected: 没有在进行连接，mac: " + address);
                if (mBluetoothGatt != null && address.equals(mBluetoothGatt.getDevice().getAddress())) {
                    mBluetoothGatt.disconnect();
                }
            }
            return;
        } else if (!connectingMac.equals(address)) {
            Log.w(TAG, "onConnected: 正在进行连接：" + connectingMac + ", " + address);
            return;
        }

        try {
            // Blocks the handler thread for 600 ms before discovery, so every queued message,
            // including disconnects and data, waits behind it.
            Thread.sleep(600);
        } catch (InterruptedException e) {
        }
        // On success the timeout is removed, so discovery, the 300 ms delay and enableNotify run
        // with no timer. onDeviceConnected fires here, before notifications are enabled and before
        // connectedMac is set.
        boolean discoverServices = mBluetoothGatt.discoverServices();
        if (!discoverServices) {
            Log.w(TAG, "onConnected: 无法发现服务");
            onConnectError("蓝牙设备连接异常");
        } else {
            Log.d(TAG, "onConnected: 蓝牙设备连接：" + address);
            Toast.show("蓝牙设备已连接");
            mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
            if (mListener != null) {
                mListener.onDeviceConnected();
            }
        }
    }

    /**
     * Acts only on a null address or the connected address. For example, with A connected, a
     * disconnect report for B is just logged and A stays connected.
     */
    private void onDisconnected(@Nullable String address) {
        if (connectedMac != null) {
            if (address != null && !connectedMac.equals(address)) {
                Log.w(TAG, "onDisconnected: address: " + address
                        + ", connectingMac: " + connectingMac
                        + ", connectedMac: " + connectedMac);
            } else {
                Log.i(TAG, "onDisconnected: 蓝牙设备连接断开：address: " + address
                        + ", connectedMac: " + connectedMac);
                Toast.show("蓝牙设备已断开");
                connectedMac = null;
                // While an attempt is pending, mBluetoothGatt is that attempt's; the old link's
                // GATT was closed when the attempt started.
                if (connectingMac == null) {
                    mBluetoothGatt.close();
                }

                if (mListener != null) {
                    mListener.onDeviceDisconnected();
                }
            }

        } else {
            Log.d(TAG, "onDisconnected: 重复接收到连接断开？ address: " + address);
        }
    }

    /**
     * Closes the pending GATT and errors the emitter but leaves MSG_CONNECT_TIMEOUT queued. When
     * that timeout fires, connectingMac and the emitter are both null, so it only logs.
     */
    private void onConnectError(String errorMsg) {
        if (connectingMac != null) {
            mBluetoothGatt.close();
            connectingMac = null;
        }
        if (connectAndEnableNotifyEmitter != null) {
            connectAndEnableNotifyEmitter.onError(new Throwable(errorMsg));
            connectAndEnableNotifyEmitter = null;
        }
    }

    /**
     * Reached from MSG_ON_DISCONNECTED while an attempt is pending. Unlike onConnectError it also
     * removes the queued timeout.
     */
    private void onConnectFailed() {
        // connectGatt gives null when Bluetooth went off before the attempt.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        connectingMac = null;
        mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
        if (connectAndEnableNotifyEmitter != null) {
            connectAndEnableNotifyEmitter.onError(new Throwable("连接失败"));
            connectAndEnableNotifyEmitter = null;
        }
    }

    /**
     * A discovery result that arrives after the attempt has already ended (timeout, failure or
     * disconnect) is ignored.
     */
    private void onServicesDiscovered(int status) {
        if (connectingMac == null) {
            Log.w(TAG, "onServicesDiscovered: connectingMac == null");
            return;
        }

        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothGattService gattService = mBluetoothGatt.getService(BLE_SERVICE_UUID);
            if (gattService == null) {
                Log.w(TAG, "onServicesDiscovered: 连接设备错误");
                onConnectError("连接的蓝牙设备错误");
            } else {
                // Stored in the field so write can use it later. It is assigned even if the notify
                // characteristic turns out to be missing and the attempt fails.
                mWriteCharacteristic = gattService.getCharacteristic(BLE_WRITE_CHARACTERISTIC_UUID);
                BluetoothGattCharacteristic notifyCharacteristics =
                        gattService.getCharacteristic(BLE_NOTIFY_CHARACTERISTIC_UUID);
                if (mWriteCharacteristic == null || notifyCharacteristics == null) {
                    Log.w(TAG, "connect: 找不到指定的 character");
                    onConnectError("蓝牙设备异常 1");
                } else {
                    Log.d(TAG, "onServicesDiscovered: 成功，准备开启 notification 通道");
                    Message message = Message.obtain(mHandler, MSG_ENABLE_NOTIFY_CHARACTER, notifyCharacteristics);
                    // 延时 300ms 后开启 notification
                    mHandler.sendMessageDelayed(message, 300);
                }
            }
        } else {
            Log.w(TAG, "onServicesDiscovered: ");
            onConnectError("发现蓝牙设备服务失败");
        }
    }

    /**
     * Runs 300 ms after discovery. It writes the descriptor with ENABLE_NOTIFICATION_VALUE, then
     * turns on local delivery with setCharacteristicNotification. Both must be accepted for the
     * attempt to succeed; the descriptor write's result on the device is only logged by
     * onDescriptorWrite.
     */
    private void enableNotify(BluetoothGattCharacteristic notifyCharacteristics) {
        BluetoothGattDescriptor descriptor =
                notifyCharacteristics.getDescriptor(BLE_NOTIFY_DESCRIPTOR_UUID);
        if (descriptor == null) {
            Log.w(TAG, "enableNotify: 找不到指定的 descriptor");
            onConnectError("蓝牙设备异常 2");
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            boolean writeDescriptorInvoked = mBluetoothGatt.writeDescriptor(descriptor);
            if (!writeDescriptorInvoked) {
                Log.w(TAG, "enableNotify: 写descriptor 失败");
                onConnectError("启用蓝牙 notification 通道失败 1");
            } else {
                boolean notifyEnabled =
                        mBluetoothGatt.setCharacteristicNotification(
                                notifyCharacteristics, true);
                if (notifyEnabled) {
                    // This is the only place an attempt becomes a connected link: the pending
                    // address moves to connectedMac, which from then on lets write proceed.
                    connectedMac = connectingMac;
                    connectingMac = null;
                    if (connectAndEnableNotifyEmitter != null) {
                        Log.i(TAG, "onServicesDiscovered: 启用notification 通道成功");
                        connectAndEnableNotifyEmitter.onComplete();
                        connectAndEnableNotifyEmitter = null;
                    } else {
                        Log.w(TAG, "onServicesDiscovered: 启用notification 通道成功，但是emitter 为null");
                    }

                } else {
                    Log.w(TAG, "onServicesDiscovered: 启用 notification 通道失败");
                    onConnectError("启用蓝牙 notification 通道失败 2");
                }
            }
        }
    }
}
