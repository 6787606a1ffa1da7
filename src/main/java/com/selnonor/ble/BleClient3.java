/*
 * Singleton Bluetooth LE client that binds a BleService, connects to one device at a time, takes
 * it through MTU setup, notification enabling and authorization, and then paces outgoing writes
 * and collects scan results. SDK callbacks post messages to a private HandlerThread, and MyHandler
 * runs the status changes there and publishes each outcome as a BleEvent on bleEventSubject.
 * connect() returns a Completable that waits on that subject for the first AUTHORIZED,
 * AUTHORIZE_FAILED, CONNECT_FAILED or DISCONNECTED event. initialize() must run before connect,
 * write or scanning, because it creates the handler and scheduler that release() later discards.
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
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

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
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class BleClient3 implements DataWriter {
    public static final String TAG = "BleClient3";
    /**
     * Codes 1 to 4 are handled as steps the client asks the handler thread to perform; codes 10 to
     * 15 carry SDK outcomes onto that thread.
     */
    private static final int MSG_ENABLE_NOTIFY_CHARACTER = 1;
    private static final int MSG_DISCONNECT = 2;
    private static final int MSG_RELEASE = 3;
    private static final int MSG_SEND_DATA = 4;

    private static final int MSG_ON_CONNECTED = 10;
    private static final int MSG_ON_CONNECT_FAILED = 11;
    private static final int MSG_ON_DISCONNECTED = 12;
    private static final int MSG_ON_CONNECTION_ERROR = 13;
    private static final int MSG_ON_AVAILABLE = 14;
    private static final int MSG_ON_DATA_RECEIVED = 15;

    /**
     * Holder idiom: the class loader creates INSTANCE on the first getInstance() call, so creation
     * is lazy and happens once without explicit locking.
     */
    private interface InstanceHolder {
        BleClient3 INSTANCE = new BleClient3();
    }

    /**
     * Guards initialize() and release() with compareAndSet so each runs once per cycle, and lets
     * connect() refuse to work before initialization.
     */
    private AtomicBoolean isInitialized = new AtomicBoolean();
    private BleService mBleService;
    private DataConsumer dataConsumer;
    private BleAuthorizer bleAuthorizer;

    private Handler mHandler;
    private Scheduler handlerScheduler;

    /**
     * Set inside connect() before the link is up, so it names the device being connected as well
     * as the connected one; cleared only by release().
     */
    private volatile String currentMacAddress;
    /**
     * Written on the handler thread and read from callers' threads, hence volatile; it moves
     * DISCONNECTED, CONNECTING, CONNECTED, AVAILABLE, AUTHORIZED.
     */
    private volatile BleStatus status = BleStatus.DISCONNECTED;

    /**
     * PublishSubject does not replay, so a subscriber sees only events emitted after it
     * subscribes; connect() relies on subscribing before the handler can emit the outcome.
     */
    private Subject<BleEvent> bleEventSubject = PublishSubject.create();

    /**
     * The constructor's subscription logs every event for the life of the singleton.
     */
    private BleClient3() {
        bleEventSubject.subscribe(event -> Log.d(TAG, "ble event: " + event));
    }

    private BluetoothListener mListener;

    public void setBluetoothListener(BluetoothListener listener) {
        this.mListener = listener;
    }

    public interface BluetoothListener {
        void onDeviceConnected();

        void onDeviceDisconnected();

        /**
         * 蓝牙打开时，会回调
         **/
        void onBluetoothOn();

        /**
         * 蓝牙关闭时，会回调
         **/
        void onBluetoothOff();
    }

    public static BleClient3 getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Binds the service, registers the adapter and ACL broadcast receiver, and starts the
     * "ble_client" thread whose looper backs both mHandler and handlerScheduler, so handler
     * messages and Rx work scheduled there run one at a time in order.
     */
    public void initialize(Context context) {
        if (isInitialized.compareAndSet(false, true)) {
            Log.i(TAG, "initialize: ");
            Intent bleService = new Intent(context, BleService.class);
            context.bindService(bleService, mConnection, Context.BIND_AUTO_CREATE);
            context.registerReceiver(mBluetoothMonitorReceiver, makeBluetoothMonitorFilter());

            // Writes left waiting when release() quit the last looper would hold back every write.
            waitingWriteDataQueue.clear();
            HandlerThread handlerThread = new HandlerThread("ble_client");
            handlerThread.start();
            mHandler = new MyHandler(handlerThread.getLooper());
            handlerScheduler = AndroidSchedulers.from(handlerThread.getLooper());
        }
    }

    /**
     * Undoes initialize(): an exception from unregisterReceiver or unbindService is logged and
     * release continues with the remaining teardown.
     */
    public void release(Context context) {
        if (isInitialized.compareAndSet(true, false)) {
            try {
                context.unregisterReceiver(mBluetoothMonitorReceiver);
                context.unbindService(mConnection);
                Log.i(TAG, "release: ");
            } catch (Exception e) {
                Log.e(TAG, "release: ", e);
            }

            // disconnect() posts MSG_ON_DISCONNECTED before the looper quits; quitSafely still
            // delivers messages already due, so listeners hear of the disconnection, while delayed
            // ones such as pending writes are dropped.
            if (!TextUtils.isEmpty(currentMacAddress)) {
                disconnect();
                currentMacAddress = null;
            }
            mBleService = null;

            mHandler.getLooper().quitSafely();
            mHandler = null;
            handlerScheduler = null;
        }
    }

    public void setDataConsumer(DataConsumer dataConsumer) {
        this.dataConsumer = dataConsumer;
    }

    public void setAuthorizer(BleAuthorizer authorizer) {
        this.bleAuthorizer = authorizer;
    }

    /**
     * False both when the device has no Bluetooth adapter and when the adapter is off.
     */
    boolean isBluetoothOpen() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // Device doesn't support Bluetooth
            return false;
        } else {
            // 判断当前蓝牙是否打开
            return bluetoothAdapter.isEnabled();
        }
    }

    /**
     * Only adapter on/off and ACL connect/disconnect broadcasts reach mBluetoothMonitorReceiver.
     */
    private IntentFilter makeBluetoothMonitorFilter() {
        IntentFilter bleMsgFilter = new IntentFilter();
        // 监听系统蓝牙状态
        bleMsgFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // 蓝牙设备断开连接
        bleMsgFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // 蓝牙设备连接
        bleMsgFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        return bleMsgFilter;
    }

    /**
     * Runs when the bind completes, passing mBleCallBack so SDK events reach this client; a 10 000
     * ms connect timeout is set before initialize(), and setDecode is passed false.
     */
    private void setBleService(IBinder service) {
        mBleService = ((BleService.LocalBinder) service).getService(mBleCallBack);
        mBleService.setConnectTimeout(10 * 1000);
        mBleService.initialize();
        mBleService.setDecode(false);
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            setBleService(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, "onServiceDisconnected()");
        }
    };

    /**
     * 通信蓝牙广播
     */
    private final BroadcastReceiver mBluetoothMonitorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED://判断蓝牙的来去
                    // A missing extra reads as 0, which matches neither STATE_OFF nor STATE_ON and
                    // falls to the default branch.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            Toast.show("蓝牙已经关闭");
                            Log.d(TAG, "onReceive: 系统广播 --- STATE_OFF");
                            if (mListener != null) {
                                mListener.onBluetoothOff();
                            }
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Toast.show("蓝牙已经打开");
                            Log.d(TAG, "onReceive: 系统广播 --- STATE_ON");
                            if (mListener != null) {
                                mListener.onBluetoothOn();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case BluetoothDevice.ACTION_ACL_CONNECTED: {
                    Log.d(TAG, "onReceive: 系统广播 --- 蓝牙设备连接");
                    Toast.show("蓝牙设备已连接");
                    if (mListener != null) {
                        mListener.onDeviceConnected();
                    }
                    break;
                }
                // Only logged; listener disconnect notices come from onDisconnected and
                // onConnectionError on the handler thread instead.
                case BluetoothDevice.ACTION_ACL_DISCONNECTED: {
                    Log.w(TAG, "onReceive: 系统广播 --- 蓝牙设备连接断开");
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Each callback except onCharacteristicChanged posts a message instead of changing status
     * directly, so every status change runs on the handler thread in arrival order.
     */
    private final BleCallBack mBleCallBack = new BleCallBack() {
        // 连接成功
        @Override
        public void onConnected(String mac) {
            Log.d(TAG, "onConnected: sdk 回调");
            Message.obtain(mHandler, MSG_ON_CONNECTED, mac).sendToTarget();
        }

        // 连接超时
        @Override
        public void onConnectTimeout(String mac) {
            Log.i(TAG, "onConnectTimeout: sdk 回调");
            Message.obtain(mHandler, MSG_ON_CONNECTION_ERROR, "连接超时").sendToTarget();
        }

        // 连接错误
        @Override
        public void onConnectionError(String mac, int errCode, int newState) {
            Log.e(TAG, "onConnectionError: sdk 回调，错误码：" + errCode + ", newState: " + newState);
            Message.obtain(mHandler, MSG_ON_CONNECTION_ERROR, "连接出错").sendToTarget();
        }

        // 断开连接
        @Override
        public void onDisconnected(String mac) {
            Log.i(TAG, "onDisconnected: sdk 回调：" + mac);
            Message.obtain(mHandler, MSG_ON_DISCONNECTED, mac).sendToTarget();
        }

        // 发现服务
        @Override
        public void onServicesDiscovered(String mac) {
            Log.d(TAG, "onServicesDiscovered: sdk 回调");
            // Service discovery leads to an MTU request of 247; if the request cannot even start,
            // the attempt ends as a connection error at once.
            boolean successful = mBleService.requestMtu(mac, 247);
            if (!successful) {
                Log.e(TAG, "onServicesDiscovered: 设置 MTU 失败");
                Message.obtain(mHandler, MSG_ON_CONNECTION_ERROR, "设置 MTU 失败").sendToTarget();
            }
        }

        @Override
        public void onCharacteristicChanged(String mac, BluetoothGattCharacteristic characteristic) {
            // Notification data goes straight to dataConsumer on the callback's own thread, not
            // through the handler.
            byte[] notificationData = characteristic.getValue();

            if (dataConsumer != null) {
                dataConsumer.onDataReceived(notificationData);
            } else {
                Log.w(TAG, "onNotify: no consumer for data: " + PacketUtils.bytesToHexStr(notificationData));
            }
        }

        @Override
        public void onMtuChanged(String mac, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "onMtuChanged: 设置 MTU 成功：" + mtu);
                // A successful MTU change schedules notification enabling for the same mac; on
                // failure, onConnectionError ends the attempt.
                Message msg = Message.obtain(mHandler, MSG_ENABLE_NOTIFY_CHARACTER, mac);
                mHandler.sendMessageDelayed(msg, 300);// MTU设置成功后，延迟300ms再去初始化通道
            } else {
                Log.e(TAG, "onMtuChanged: 设置 MTU 失败，status：" + status);
                Message.obtain(mHandler, MSG_ON_CONNECTION_ERROR, "设置 MTU 失败").sendToTarget();
            }
        }

        @Override
        public void onCharacteristicWrite(String mac, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                byte[] data = characteristic.getValue();
                Log.w(TAG, "onCharacteristicWrite: 数据发送失败：" + PacketUtils.bytesToHexStr(data));
            }
        }

        @Override
        public void onDescriptorWrite(String address, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onDescriptorWrite: sdk 回调");
                // Descriptor write success marks the notification channel ready; MSG_ON_AVAILABLE
                // follows one second later and starts authorization.
                Message msg = Message.obtain(mHandler, MSG_ON_AVAILABLE);
                mHandler.sendMessageDelayed(msg, 1000);
            } else {
                byte[] data = descriptor.getValue();
                Log.w(TAG, "onDescriptorWrite: 启用 notification 通道失败，descriptor 写入失败：" + PacketUtils.bytesToHexStr(data));
                Message.obtain(mHandler, MSG_ON_CONNECTION_ERROR, "启用 notification 通道失败").sendToTarget();
            }
        }
    };

    // ************************************************   connect and send data   ************************************************

    public BluetoothDevice getConnectedDevice() {
        // Reads the volatile field once so the null check and the lookup use the same value;
        // returns a device for the remembered address whether or not the link is currently up.
        final String mac = currentMacAddress;
        if (mac == null) {
            return null;
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter.getRemoteDevice(mac);
    }

    /**
     * Preconditions are checked synchronously and return an already failed Completable; the
     * connection work runs only on subscription, on the handler thread.
     */
    public Completable connect(String macAddress) {
        if (!isInitialized.get()) {
            Log.w(TAG, "connect: 未初始化");
            return Completable.error(new Throwable("蓝牙模块未初始化"));
        }

        if (TextUtils.isEmpty(macAddress)) {
            Log.w(TAG, "connect: 传入mac 地址为空");
            return Completable.error(new Throwable("传入mac 地址为空"));
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.i(TAG, "connect: 不支持蓝牙或蓝牙未打开");
            return Completable.error(new Throwable("不支持蓝牙或蓝牙未打开"));
        }

        // Switching to a different address disconnects the old one first and waits 50 ms on the
        // handler scheduler; asking for the same address reuses whatever progress the current
        // connection has made.
        String currentMac = currentMacAddress;
        Completable beforeConnect = Completable.complete();
        if (currentMac != null && !macAddress.equals(currentMac)) {
            disconnect();

            // 断开后延时50ms再连接另一个设备
            beforeConnect = Completable.timer(50, TimeUnit.MILLISECONDS, handlerScheduler);
        }

        return beforeConnect
                .andThen(Completable.create(emitter -> {
                    // Setting the address before the status checks makes later callbacks and
                    // disconnect() act on the new device.
                    currentMacAddress = macAddress;

                    // Already authorized: completes at once without waiting for any event.
                    if (status == BleStatus.AUTHORIZED) {
                        Log.i(TAG, "connect: 之前已连接并登录：" + macAddress);
                        emitter.onComplete();
                        return;
                    }

                    // Fresh attempt: status becomes CONNECTING before connect() is called, so a
                    // failed start posts MSG_ON_CONNECT_FAILED, which sets DISCONNECTED again and
                    // emits CONNECT_FAILED to the subscription below.
                    if (status == BleStatus.DISCONNECTED) {
                        Log.i(TAG, "connect: 之前未连接，进行连接");
                        status = BleStatus.CONNECTING;
                        // Before the service is bound, the attempt fails as a refused one does.
                        boolean connectStarted = mBleService != null && mBleService.connect(macAddress, true);
                        if (!connectStarted) {
                            Log.w(TAG, "connect: sdk 连接方法返回false");
                            Message.obtain(mHandler, MSG_ON_CONNECT_FAILED).sendToTarget();
                        }
                    } else if (status == BleStatus.AVAILABLE) {
                        Log.i(TAG, "connect: 之前通道已启用");
                        // Notification channel already enabled: re-runs onAvailable to repeat
                        // authorization.
                        Message.obtain(mHandler, MSG_ON_AVAILABLE, currentMacAddress).sendToTarget();
                    } else if (status == BleStatus.CONNECTED) {
                        // Connected but not yet available: rediscovering services restarts the MTU
                        // and notification chain; if no gatt is found, only the 15 s timeout ends
                        // the wait.
                        BluetoothGatt gatt = mBleService.getBluetoothGatt(currentMacAddress);
                        if (gatt != null) {
                            Log.i(TAG, "connect: 之前已连接, 开始查找服务");
                            gatt.discoverServices();
                        } else {
                            Log.e(TAG, "connect: CONNECTED 状态，无法获取 gatt 对象");
                        }
                    } else if (status == BleStatus.CONNECTING) {
                        Log.i(TAG, "connect: 当前正在进行连接");
                    }

                    // Subscribing here, still inside the handler task, is safe because every
                    // outcome posted above is handled by a later handler task, after this
                    // subscription exists. AUTHORIZED completes; the other three types fail with
                    // the event's throwable; after 15 s without one, the error is a
                    // BleConnectionException.
                    bleEventSubject.filter(event ->
                            event.type == BleEvent.Type.AUTHORIZED
                                    || event.type == BleEvent.Type.AUTHORIZE_FAILED
                                    || event.type == BleEvent.Type.CONNECT_FAILED
                                    || event.type == BleEvent.Type.DISCONNECTED)
                            .firstOrError()
                            .timeout(15, TimeUnit.SECONDS, handlerScheduler)
                            .subscribe(event -> {
                                if (event.type == BleEvent.Type.AUTHORIZED) {
                                    Log.i(TAG, "connect: 连接成功，绑定/登录成功");
                                    emitter.onComplete();
                                } else {
                                    Log.w(TAG, "connect: 连接失败：" + event.type + ", msg: " + event.throwable);
                                    emitter.onError(event.throwable);
                                }
                            }, throwable -> {
                                Log.i(TAG, "connect: 连接或登录超时");
                                emitter.onError(new BleConnectionException("连接或登录超时"));
                            });
                }).subscribeOn(handlerScheduler));
    }

    /**
     * Writes are allowed from AVAILABLE on, so data can go out while authorization is still
     * running.
     */
    private boolean isWritable() {
        return status == BleStatus.AVAILABLE || status == BleStatus.AUTHORIZED;
    }

    /**
     * Writes waiting for their turn; each entry stays at the head until writeInternal sends or
     * skips it. Touched only on the handler thread.
     */
    Queue<Pair<DataProvider, CompletableEmitter>> waitingWriteDataQueue = new LinkedList<>();
    /**
     * Uptime in milliseconds taken right after the last send; write() measures its 10 ms gap from
     * it.
     */
    private long lastWritingAtTime;

    @Override
    public Completable write(DataProvider dataProvider) {
        // Runs on the handler thread, so the queue and lastWritingAtTime need no locking.
        return Completable.create(emitter -> {
            if (!isWritable()) {
                Log.e(TAG, String.format("write: 状态错误（%s）", status.toString()));
                emitter.onError(new BleConnectionException("未连接或未登录"));
            } else {
                // With nothing waiting, the write either goes now or waits at the head for the
                // rest of the gap. Example: last send at 100, now 104, gap 4, delay 6; now 108
                // gives delay 2, raised to 5; now 111 sends at once.
                if (waitingWriteDataQueue.isEmpty()) {
                    long now = SystemClock.uptimeMillis();
                    // 两次发送之间至少间隔10ms
                    if (now - lastWritingAtTime > 10) {
                        writeInternal(new Pair<>(dataProvider, emitter));
                    } else {
                        long timeDiff = now - lastWritingAtTime;
                        long delay = 10 - timeDiff;
                        // The delay is never under 5 ms, including when exactly 10 ms have passed
                        // and the computed delay is 0.
                        delay = delay < 5 ? 5 : delay;
                        Pair<DataProvider, CompletableEmitter> item = new Pair<>(dataProvider, emitter);

                        Log.d(TAG, String.format("write: 延迟[%d]ms发送", delay));
                        // The item is queued as well as scheduled so that later writes see a
                        // non-empty queue and line up behind it.
                        waitingWriteDataQueue.offer(item);
                        mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_SEND_DATA, item), delay);
                    }
                } else {
                    // Items queued here are not scheduled now; writeInternal schedules each in
                    // turn after the one ahead of it.
                    waitingWriteDataQueue.offer(new Pair<>(dataProvider, emitter));
                    Log.d(TAG, "write: 存在等待发送的数据，暂存到队列中：" + waitingWriteDataQueue.size());
                }
            }
        }).subscribeOn(handlerScheduler);
    }

    /**
     * Sends one item, or skips it if its subscriber has disposed, then removes it from the head of
     * the queue and schedules the next. Items sent directly by write() were never queued, so the
     * poll finds nothing and no follow-up is scheduled.
     */
    private void writeInternal(Pair<DataProvider, CompletableEmitter> item) {
        DataProvider dataProvider = item.first;
        CompletableEmitter emitter = item.second;
        int interval = 0;

        // A disposed item still goes through the dequeue step below, with interval 0, so the next
        // item is scheduled without delay.
        if (emitter.isDisposed()) {
            Log.i(TAG, "writeInternal: 取消数据发送：" + PacketUtils.bytesToHexStr(dataProvider.getData()));
        } else {
            // The next queued item then waits 10 ms, the same gap write() enforces through
            // lastWritingAtTime.
            interval = 10;// 该值和 lastWritingAtTime 有联动
            byte[] data = dataProvider.getData();
            boolean result = mBleService.send(currentMacAddress, data, false);
            lastWritingAtTime = SystemClock.uptimeMillis();// 需要放置到发送后

            if (result) {
                Log.v(TAG, "write: 数据发送成功：" + PacketUtils.bytesToHexStr(data));
                emitter.onComplete();
            } else { // 发送失败
                Log.w(TAG, "write: 数据发送失败：" + PacketUtils.bytesToHexStr(data));
                emitter.onError(new Throwable("数据发送失败"));
            }
        }

        // 从队列中移除已发送完成的数据
        Pair<DataProvider, CompletableEmitter> removed = waitingWriteDataQueue.poll();
        // The head is expected to be the item just handled, as both scheduling paths enqueue
        // before posting MSG_SEND_DATA.
        if (removed != null) {
            if (removed == item) { // 移除成功后，尝试查看队列中下一条数据
                removed = waitingWriteDataQueue.peek();
            } else {
                // 不可能出现
                Log.w(TAG, "writeInternal: 数据异常");
            }

            // Only the new head is scheduled; each later item is scheduled once the one before it
            // has been sent.
            if (removed != null) {
                mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_SEND_DATA, removed), interval);
            }
        }
    }

    /**
     * The handler-thread scheduler, or null after release().
     */
    @Override
    public Scheduler getWriteScheduler() {
        return handlerScheduler;
    }

    /**
     * Closes the gatt for the current address and posts MSG_ON_DISCONNECTED without a mac; does
     * nothing when the service is unbound or no address is set.
     */
    public void disconnect() {
        if (mBleService == null) {
            Log.e(TAG, "disconnectInternal: mBleService == null");
            return;
        }

        if (currentMacAddress == null) {
            Log.w(TAG, "disconnect: currentMacAddress is null");
            return;
        }

        Log.i(TAG, "disconnect: status: " + status);
        mBleService.disconnect(currentMacAddress);
        mBleService.closeBluetoothGatt(currentMacAddress);
        // The status change is left to the handler thread, so status still reads its old value
        // right after this returns.
        Message.obtain(mHandler, MSG_ON_DISCONNECTED).sendToTarget();
    }

    /**
     * Only CONNECTED counts; AVAILABLE and AUTHORIZED return false. An empty address checks the
     * status alone.
     */
    public boolean isConnected(String macAddress) {
        if (TextUtils.isEmpty(macAddress)) {
            return status == BleStatus.CONNECTED;
        }

        return macAddress.equals(currentMacAddress) && status == BleStatus.CONNECTED;
    }

    /**
     * An empty address checks the status alone; otherwise it must also match the current device.
     */
    public boolean isAuthorized(String macAddress) {
        if (TextUtils.isEmpty(macAddress)) {
            return status == BleStatus.AUTHORIZED;
        }

        return macAddress.equals(currentMacAddress) && status == BleStatus.AUTHORIZED;
    }

    /**
     * Runs on the handler thread, so a failure to start can call onConnectionError directly;
     * success is confirmed later by onDescriptorWrite.
     */
    private void enableNotify(String macAddress) {
        boolean successful = mBleService.enableNotification(macAddress);
        if (successful) {
            Log.i(TAG, "enableNotify: 启用notification 通道成功");
        } else {
            Log.w(TAG, "enableNotify: 启用notification 通道失败");
            onConnectionError("启用 notification 通道失败");
        }
    }

    // ************************************************   connect internal   ************************************************

    private void disconnectInternal() {
        // Only resets the status; it emits no event and calls no listener.
        Log.d(TAG, "disconnectInternal: last status: " + status);
        status = BleStatus.DISCONNECTED;
    }

    /**
     * Emits CONNECTED, which connect() does not treat as an outcome; it keeps waiting for
     * authorization.
     */
    private void onConnected(String mac) {
        Log.d(TAG, String.format("onConnected: (%s), currentMacAddress: (%s), last status: %s", mac, currentMacAddress, status));
        status = BleStatus.CONNECTED;
        bleEventSubject.onNext(new BleEvent(BleEvent.Type.CONNECTED));
    }

    /**
     * Only for a connect call that could not start; emits CONNECT_FAILED so a waiting connect()
     * fails.
     */
    private void onConnectFailed() {
        Log.d(TAG, "onConnectFailed: last status: " + status);
        status = BleStatus.DISCONNECTED;
        bleEventSubject.onNext(new BleEvent(BleEvent.Type.CONNECT_FAILED, new BleConnectionException("连接失败")));
    }

    /**
     * The toast and listener fire only when leaving a non-DISCONNECTED status, so repeated
     * disconnect notices notify once; the DISCONNECTED event is emitted every time.
     */
    private void onDisconnected(String mac) {
        Log.d(TAG, String.format("onDisconnected: (%s), currentMacAddress: (%s), last status: %s", mac, currentMacAddress, status));
        if (status != BleStatus.DISCONNECTED) {
            Toast.show("蓝牙连接已断开");
            if (mListener != null) {
                mListener.onDeviceDisconnected();
            }
        }
        status = BleStatus.DISCONNECTED;
        bleEventSubject.onNext(new BleEvent(BleEvent.Type.DISCONNECTED, new BleConnectionException("连接断开")));
    }

    /**
     * Timeouts, errors and failed MTU or notification steps all end here; the CONNECT_FAILED event
     * carries the given message in a BleConnectionException.
     */
    private void onConnectionError(String msg) {
        Log.d(TAG, "onConnectionError: " + msg + ", last status: " + status);
        if (status != BleStatus.DISCONNECTED) {
            Toast.show("蓝牙连接已断开");
            if (mListener != null) {
                mListener.onDeviceDisconnected();
            }
        }
        status = BleStatus.DISCONNECTED;
        bleEventSubject.onNext(new BleEvent(BleEvent.Type.CONNECT_FAILED, new BleConnectionException(msg)));
    }

    /**
     * AVAILABLE is set and announced before authorization starts, so writes the authorizer makes
     * pass isWritable().
     */
    private void onAvailable() {
        Log.d(TAG, "onAvailable: last status: " + status);
        status = BleStatus.AVAILABLE;

        bleEventSubject.onNext(new BleEvent(BleEvent.Type.AVAILABLE));

        // Results are observed on the handler scheduler so the status change to AUTHORIZED runs on
        // the handler thread with the other changes.
        bleAuthorizer.authorize().observeOn(handlerScheduler).subscribe(() -> {
            Log.d(TAG, "onAvailable: 绑定/登录成功");
            status = BleStatus.AUTHORIZED;
            bleEventSubject.onNext(new BleEvent(BleEvent.Type.AUTHORIZED));
        }, throwable -> {
            Log.w(TAG, "onAvailable: 绑定/登录失败: " + throwable.getMessage());
            bleEventSubject.onNext(new BleEvent(BleEvent.Type.AUTHORIZE_FAILED, throwable));
            // On failure the status stays AVAILABLE, an AUTHORIZE_FAILED event ends any waiting
            // connect(), and auto-connect is turned off for the current address.
            mBleService.setAutoConnect(currentMacAddress, false);
        });
    }

    /**
     * Bound to the "ble_client" looper; every status change and queued write runs through
     * handleMessage in posting order.
     */
    private final class MyHandler extends Handler {

        MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ENABLE_NOTIFY_CHARACTER: {
                    enableNotify((String) msg.obj);
                    break;
                }
                case MSG_DISCONNECT: {
                    disconnectInternal();
                    break;
                }
                // Quits the looper and clears the handler and scheduler, as release() does,
                // without touching the receiver, the service binding or the address.
                case MSG_RELEASE:
                    mHandler.getLooper().quitSafely();
                    mHandler = null;
                    handlerScheduler = null;
                    break;
                // msg.obj is always the queued Pair that write() or writeInternal put in the
                // message.
                case MSG_SEND_DATA:
                    writeInternal((Pair<DataProvider, CompletableEmitter>) msg.obj);
                    break;

                case MSG_ON_CONNECTED:
                    onConnected((String) msg.obj);
                    break;
                case MSG_ON_CONNECT_FAILED:
                    onConnectFailed();
                    break;
                case MSG_ON_DISCONNECTED:
                    onDisconnected((String) msg.obj);
                    break;
                case MSG_ON_CONNECTION_ERROR:
                    onConnectionError((String) msg.obj);
                    break;
                case MSG_ON_AVAILABLE:
                    onAvailable();
                    break;
                // Hands received bytes to dataConsumer on the handler thread, logging them when no
                // consumer is set.
                case MSG_ON_DATA_RECEIVED: {
                    byte[] data = (byte[]) msg.obj;
                    if (dataConsumer != null) {
                        dataConsumer.onDataReceived(data);
                    } else {
                        Log.w(TAG, "onNotify: no consumer for data: " + PacketUtils.bytesToHexStr(data));
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }


    // ************************************************   Scan devices   ************************************************

    public void stopLeScan() {
        LeScanner.stopScan();
    }

    /**
     * Fails at once if Bluetooth is off, location permission is missing or location services are
     * off; otherwise scans for scanTime milliseconds and gathers every named device reported,
     * without removing repeats.
     */
    public Single<List<BluetoothDevice>> startLeScan(long scanTime) {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Log.d(TAG, "startLeScan：蓝牙未打开");
            return Single.error(new Throwable("蓝牙未打开"));
        } else if (!LeScanner.hasLocationPermission(ContextProvider.getContext())) {
            Log.d(TAG, "startLeScan: 未授予位置权限");
            return Single.error(new Throwable("无法扫描蓝牙，请在设置中授予APP定位权限"));
        } else if (!LeScanner.isLocationEnabled(ContextProvider.getContext())) {
            Log.d(TAG, "startLeScan: 位置服务没开启");
            return Single.error(new Throwable("请打开位置服务，否则无法扫描蓝牙设备"));
        } else {
            // When the timer fires, takeUntil disposes the scan, which calls LeScanner.stopScan,
            // and completes the stream, which calls it again through doOnComplete; toList then
            // emits the collected devices.
            return startLeScan()
                    .subscribeOn(handlerScheduler)
                    .takeUntil(Observable.timer(scanTime, TimeUnit.MILLISECONDS, handlerScheduler))
                    .doOnComplete(() -> {
                        Log.w(TAG, "startLeScan: doOnComplete");
                        stopLeScan();
                    })
                    .toList();
        }
    }

    /**
     * Turns LeScanner callbacks into a stream: each named result is one item, a scan failure is an
     * error carrying its code, and the end of the scan completes it.
     */
    private Observable<BluetoothDevice> startLeScan() {
        return Observable.<BluetoothDevice>create(subscriber -> LeScanner.startScan(new OnLeScanListener() {
            @Override
            public void onScanStart() {
            }

            @Override
            public void onLeScan(LeScanResult leScanResult) {
                BluetoothDevice device = leScanResult.getDevice();
                String name = device.getName();

                // Results whose device name is null or empty are dropped.
                if (!TextUtils.isEmpty(name)) {
                    subscriber.onNext(device);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                subscriber.onError(new Throwable("扫描蓝牙设备出错：" + errorCode));
            }

            @Override
            public void onScanStop() {
                subscriber.onComplete();
            }
        })).doOnDispose(LeScanner::stopScan);
    }

}
