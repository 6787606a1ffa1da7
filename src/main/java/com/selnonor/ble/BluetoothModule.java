package com.selnonor.ble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.selnonor.ble.car.CarController;
import com.selnonor.ble.car.CarSensor;
import com.selnonor.ble.car.ParkOutDirection;
import com.selnonor.ble.car.ParkingClientStatus;
import com.selnonor.ble.car.ParkingController;
import com.selnonor.ble.car.ParkingServiceStatus;
import com.selnonor.ble.car.SensorStatus;
import com.selnonor.ble.key.BleKey;
import com.selnonor.ble.key.GuestKey;
import com.selnonor.ble.key.GuestKeyCrypto;
import com.selnonor.ble.key.KeyManager;
import com.selnonor.ble.protocol.FailedResponseThrowable;
import com.selnonor.ble.protocol.PacketProcessor;
import com.selnonor.ble.protocol.receive.DistanceNotification;
import com.selnonor.ble.protocol.receive.Notification;
import com.selnonor.ble.protocol.receive.OfflineKeyResponse;
import com.selnonor.ble.protocol.receive.RandomResponse;
import com.selnonor.ble.protocol.receive.Response;
import com.selnonor.ble.protocol.send.Request;
import com.selnonor.ble.protocol.send.RequestFactory;
import com.selnonor.config.GlobalConfig;
import com.selnonor.lifecyle.ActivityLifeListener;
import com.selnonor.lifecyle.ActivityLifeListenerImpl;
import com.selnonor.lifecyle.ActivityLifeManager;
import com.selnonor.util.DateUtils;
import com.selnonor.util.ImagePicker;
import com.selnonor.util.Log;
import com.selnonor.util.QrCodeDecoder;
import com.selnonor.util.Toast;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.Functions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays four callback roles at once, so every inbound path (authorization, notifications, car
 * sensor updates, parking state) ends in one of the overridden methods here, which turn the data
 * into WritableMap events for JS.
 */
public class BluetoothModule extends ReactContextBaseJavaModule
        implements BleAuthorizer, PacketProcessor.OnPacketReceivedListener, CarController.Subscriber,
        ParkingController.Subscriber {
    private static final String TAG = "BluetoothModule";
    /**
     * Both managers come from getInstance, so their state is shared with any other code using the
     * same singletons, not owned by this module.
     */
    private final BleClient3 bluetoothClient = BleClient3.getInstance();
    private final KeyManager keyManager = KeyManager.getInstance();
    /**
     * packetProcessor, carController and parkingController are assigned only in initialize; the
     * bridge methods and the lifecycle listener dereference them without checks and so rely on
     * initialize having run.
     */
    private PacketProcessor packetProcessor;
    private CarController carController;
    private ParkingController parkingController;
    /**
     * Every event sent to JS goes through this emitter, under names such as "CheckCoreBluetooth",
     * "OCSendToRN" and "OCSendParking"; it is null until initialize assigns it.
     */
    private DeviceEventManagerModule.RCTDeviceEventEmitter jsEventEmitter;
    /**
     * Keyed by MAC address; replaced wholesale on each scan result and emptied on a scan error.
     * ocConnectToBle refuses to connect unless the key's MAC is present here, so a scan must
     * precede any connect.
     */
    private final Map<String, BluetoothDevice> lastScannedDevices = new ConcurrentHashMap<>();
    /**
     * Key used by the most recent connect request; authorize reads it to pick owner bind, owner
     * login or guest login, and it is later passed to keyManager.afterBound on success.
     */
    private volatile BleKey currentUserKey;
    /**
     * Non-null only while a JS-started connect is in flight, because doOnTerminate clears it;
     * authorize treats null as an automatic reconnect and then emits CheckAutoConnect itself.
     */
    private volatile Promise rnConnectPromise;
    /**
     * True when ocConnectToBle received bindType 1; authorize consults it only for owner keys,
     * choosing a first-time bind over a login.
     */
    private volatile boolean isBind;
    /**
     * Reason passed by ocDisconnectDevice, read by onDeviceDisconnected to choose which event JS
     * receives; reset to 0 on every connect so an unrequested drop reports the plain disconnected
     * event.
     */
    private volatile int rnDisconnectBleReason;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Guest key parsed from a QR image by ocOpenImagePicker; ocConnectToBle uses it for a
     * non-owner login and clears it after a successful connect. A newer QR scan overwrites it.
     */
    private volatile BleKey waitingLoginGuest;
    /**
     * elapsedRealtime at the last onPause; stays 0 until the first pause, so the first resume more
     * than 3 s after boot also triggers a refresh.
     */
    private long intoBackgroundAtTime = 0;
    private ActivityLifeListener activityLifeListener = new ActivityLifeListenerImpl() {
        @Override
        public void onResume() {
            // 从后台回到前台超过3秒，重新获取车机的数据
            if (SystemClock.elapsedRealtime() - intoBackgroundAtTime > 3000) {
                carController.requireLatest();
            }
            parkingController.onResume();
        }

        @Override
        public void onPause() {
            // elapsedRealtime is monotonic and unaffected by wall-clock changes, so the difference
            // computed in onResume is the real time spent in the background.
            intoBackgroundAtTime = SystemClock.elapsedRealtime();
            parkingController.onPause();
        }
    };

    public BluetoothModule(ReactApplicationContext reactContext) {
        super(reactContext);

        // Stores the application context rather than the React context, before initialize runs.
        ContextProvider.init(reactContext.getApplicationContext());
    }

    /**
     * getReactApplicationContext() 只能在构造函数之后被调用
     */
    @Override
    public void initialize() {
        try {
            // Only logs a fixed build timestamp; any formatting exception is caught so initialize
            // always continues to the Bluetooth setup.
            long buildTime = 1664192993226L;
            Date date = new Date(buildTime);
            String timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
            Log.i(TAG, "initialize: apk 编译时间：" + timeStr);
        } catch (Exception e) {
            Log.i(TAG, "initialize: 记录apk 编译时间出错：" + e.getMessage());
        }

        // Must be assigned before the listener below is installed, since emitBluetoothStateEvent
        // dereferences jsEventEmitter as soon as a state callback fires.
        jsEventEmitter = getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);

        bluetoothClient.initialize(getReactApplicationContext());
        bluetoothClient.setBluetoothListener(new BleClient3.BluetoothListener() {
            @Override
            public void onBluetoothOn() {
                emitBluetoothStateEvent(Constants.JS_EVENT_BLUETOOTH_ON);
            }

            @Override
            public void onBluetoothOff() {
                emitBluetoothStateEvent(Constants.JS_EVENT_BLUETOOTH_OFF);
            }

            @Override
            public void onDeviceConnected() {
                // Resetting here means a later disconnect that was not preceded by
                // ocDisconnectDevice falls into case 0 and reports
                // JS_EVENT_BLUETOOTH_DEVICE_DISCONNECTED.
                rnDisconnectBleReason = 0;
            }

            @Override
            public void onDeviceDisconnected() {
                Log.d(TAG, "onDeviceDisconnected: " + rnDisconnectBleReason);
                // carController is null until it is assigned further down in initialize, so a
                // disconnect reported before then is guarded; otherwise the sensor status is
                // cleared so old values are not reported for the next connection.
                if (carController != null) {
                    carController.clearStatus();
                }
                // Mapping of the stored reason: 0 emits DISCONNECTED, 1 emits DISCONNECTED_4, 2
                // emits DISCONNECTED_3, 3 to 5 emit nothing and only log, any other value only
                // warns. Example: ocDisconnectDevice(2) followed by the drop sends DISCONNECTED_3
                // to JS.
                switch (rnDisconnectBleReason) {
                    case 0:
                        emitBluetoothStateEvent(Constants.JS_EVENT_BLUETOOTH_DEVICE_DISCONNECTED);
                        break;
                    case 1:
                        emitBluetoothStateEvent(Constants.JS_EVENT_BLUETOOTH_DEVICE_DISCONNECTED_4);
                        break;
                    case 2:
                        emitBluetoothStateEvent(Constants.JS_EVENT_BLUETOOTH_DEVICE_DISCONNECTED_3);
                        break;
                    case 3:
                    case 4:
                    case 5:
                        Log.i(TAG, "onDeviceDisconnected: 切换车辆或断开再连接");
                        break;
                    default:
                        Log.w(TAG, "onDeviceDisconnected: invalid value: " + rnDisconnectBleReason);
                        break;
                }
            }
        });

        // Wiring order matters: the processor is built around the client so it can send, then the
        // client is told to feed received data into that processor, and this module becomes both
        // the packet listener and the authorizer the client calls after connecting.
        packetProcessor = new PacketProcessor(bluetoothClient);
        packetProcessor.setOnPacketReceivedListener(this);
        bluetoothClient.setDataConsumer(packetProcessor);
        bluetoothClient.setAuthorizer(this);

        carController = new CarController(packetProcessor, this);
        // ParkingController gets carController as well as the processor; both controllers take
        // this module as subscriber and report through the callbacks near the end of the class.
        parkingController = new ParkingController(packetProcessor, carController, this);

        // 监听页面前后台切换
        ActivityLifeManager.getInstance(null).addListener(activityLifeListener);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // The exit command is issued before the dispose and release calls below, while
        // packetProcessor and the Bluetooth client are still in place to carry it.
        if (parkingController.isInParkingModule()) {
            // 如果车机处在泊车页面，需要先发送退出指令
            Log.i(TAG, "onCatalystInstanceDestroy: 当前在泊车界面，先发送退出指令");
            parkingController.exitParkingModule();
        } else {
            Log.i(TAG, "onCatalystInstanceDestroy: 当前不在泊车界面");
        }

        // Disposing cancels every pending scan, connect and request subscription; their callbacks
        // no longer run, so promises still waiting on them are never resolved.
        compositeDisposable.dispose();
        packetProcessor.release();
        bluetoothClient.release(getReactApplicationContext());
        BatteryUpdater.getInstance().stopUpdate();

        // 取消监听页面前后台切换
        ActivityLifeManager.getInstance(null).removeListener(activityLifeListener);
    }

    /**
     * All Bluetooth state changes share the single JS event "CheckCoreBluetooth", with the status
     * constant as the only payload.
     */
    private void emitBluetoothStateEvent(String bleStatus) {
        Log.d(TAG, "emitBluetoothStateEvent: " + bleStatus + ", reason value: " + rnDisconnectBleReason);
        jsEventEmitter.emit("CheckCoreBluetooth", bleStatus);
    }

    @Override
    public String getName() {
        return "BluetoothModule";
    }

    @Override
    public void onGuestKeySync(@NonNull GuestKey guestKey) {
        // Guest-key sync callbacks are only forwarded to keyManager; this module keeps no state of
        // its own for them.
        keyManager.onGuestKeySync(guestKey);
    }

    @Override
    public void onGuestKeySyncOver() {
        keyManager.onGuestKeySyncOver();
    }

    /**
     * 初始化蓝牙设备
     */
    @ReactMethod
    public void ocInitBle(Promise promise) {
        // Log.init runs on every call, then the promise resolves the string "1" or "0" rather than
        // a boolean.
        Log.init(getReactApplicationContext());
        boolean isOpen = bluetoothClient.isBluetoothOpen();
        Log.d(TAG, "ocInitBle: " + isOpen);
        promise.resolve(isOpen ? "1" : "0");    // 1:蓝牙打开；0:关闭
    }

    /**
     * 到系统设置去打开蓝牙
     */
    @ReactMethod
    public void ocSettingBle(Promise promise) {
        Log.i(TAG, "ocSettingBle: ");
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application context;
        // the promise resolves right after the intent is sent, not after the user returns.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getReactApplicationContext().startActivity(intent);
        promise.resolve(null);
    }

    /**
     * 扫描蓝牙设备
     */
    @ReactMethod
    public void ocSwipeBle(Promise promise) {
        Log.i(TAG, "ocSwipeBle: ");
        // Scans for 6 * 1000 = 6000 ms; the subscription is kept in compositeDisposable so
        // teardown cancels a running scan.
        Disposable disposable =
                bluetoothClient.startLeScan(6 * 1000)
                        .subscribe(findDevices -> {
                            // Clearing first makes each scan replace the previous results instead
                            // of merging with them.
                            lastScannedDevices.clear();
                            for (BluetoothDevice device : findDevices) {
                                lastScannedDevices.put(device.getAddress(), device);
                            }
                            // 已连接的设备可能不在扫描结果中，需要手动添加进去
                            BluetoothDevice connectedDevice = bluetoothClient.getConnectedDevice();
                            // Whether or not the connected device appears in the results, its
                            // address ends up in the map, so ocConnectToBle can still find it;
                            // seeing it in the scan only produces a warning.
                            if (connectedDevice != null) {
                                if (lastScannedDevices.containsKey(connectedDevice.getAddress())) {
                                    Log.w(TAG, "ocSwipeBle: 扫描到已连接的蓝牙设备？ "
                                            + connectedDevice.getName() + ", " + connectedDevice.getAddress());
                                } else {
                                    Log.d(TAG, "ocSwipeBle: 存在已连接的蓝牙设备："
                                            + connectedDevice.getName() + ", " + connectedDevice.getAddress());
                                    lastScannedDevices.put(connectedDevice.getAddress(), connectedDevice);
                                }
                            }

                            List<String> devInfo = new ArrayList<>();
                            WritableArray devices = Arguments.createArray();
                            // Each device becomes {name, macId, bleUUID}; bleUUID is present only
                            // when getUuids returns a non-empty array, and then only its first
                            // entry is sent. name may be null.
                            for (Map.Entry<String, BluetoothDevice> entry : lastScannedDevices.entrySet()) {
                                BluetoothDevice device = entry.getValue();
                                String name = device.getName();
                                String address = device.getAddress();
                                WritableMap device2rn = Arguments.createMap();
                                device2rn.putString("name", name);
                                device2rn.putString("macId", address);
                                ParcelUuid[] uuids = device.getUuids();
                                if (uuids != null && uuids.length > 0) {
                                    device2rn.putString("bleUUID", uuids[0].toString());
                                }
                                devices.pushMap(device2rn);
                                devInfo.add("{name: " + name + ", mac: " + address + "}");
                            }

                            Log.d(TAG, "ocSwipeBle: " + lastScannedDevices.size() + ", devices: " + devInfo);
                            promise.resolve(devices);
                        }, throwable -> {
                            // A scan error empties the map and resolves an empty array instead of
                            // rejecting, so JS sees zero devices and a following ocConnectToBle
                            // fails with the no-device code.
                            lastScannedDevices.clear();
                            Log.w(TAG, "ocSwipeBle: " + throwable.getMessage());
                            Toast.show(throwable.getMessage());
                            promise.resolve(Arguments.createArray());
                        });
        compositeDisposable.add(disposable);
    }

    /**
     * 连接指定蓝牙设备
     * 绑定/登录，通过 Promise 返回结果
     */
    @ReactMethod
    public void ocConnectToBle(int rType, String macAddress,
                               String pin, String phone, String vin, String safeCode, int bindType,
                               Promise promise) {
        Log.d(TAG, "ocConnectToBle: rType: " + rType + ", macAddress: " + macAddress
                + ", pin: " + (TextUtils.isEmpty(pin) ? "" : "***") + ", phone: " + phone + ", vin: " + vin
                + ", bindType: " + bindType
                + ", safeCode: " + (TextUtils.isEmpty(safeCode) ? "" : "***"));

        // Checked before any key lookup, so even a saved key cannot connect until a scan has
        // filled the map.
        if (lastScannedDevices.isEmpty()) {
            Log.w(TAG, "ocConnectToBle: 没有扫描到蓝牙设备");
            Toast.show("没有扫描到蓝牙设备");
            promise.resolve(Constants.FAILURE_CODE_INT_NO_DEVICE_WITH_SPECIFIED_MAC);
            return;
        }

        BleKey key;
        // Key choice: an owner, or anyone with no pending QR key, uses the saved current key when
        // macAddress is empty, otherwise an owner key built from the parameters; a guest with a
        // MAC but no QR key is rejected. A non-owner with a pending QR key uses it unless expired.
        // Example: guest rType, empty macAddress, no QR key, saved key present, so the saved key
        // is used.
        if (rType == Constants.USER_TYPE_OWNER || waitingLoginGuest == null) {
            if (TextUtils.isEmpty(macAddress)) {
                key = keyManager.getCurrentBleKey();
                if (key == null) {
                    Log.w(TAG, "ocConnectToBle: 传入的mac 为空，无保存的mac");
                    Toast.show("未传入蓝牙设备 Mac 地址");
                    promise.resolve(Constants.FAILURE_CODE_INT);     // 0-蓝牙连接失败
                    return;
                } else {
                    Log.d(TAG, "ocConnectToBle: 已绑定的车主或非车主登录");
                }
            } else {
                if (rType == Constants.USER_TYPE_OWNER) {
                    Log.d(TAG, "ocConnectToBle: 车主第一次登录");
                    key = BleKey.owner(phone, vin, macAddress, pin, safeCode);
                } else {
                    Log.e(TAG, "ocConnectToBle: 非车主登录状态错误");
                    Toast.show("登录参数错误");
                    promise.resolve(Constants.FAILURE_CODE_INT);
                    return;
                }
            }
        } else {
            key = this.waitingLoginGuest;
            // The expiry check happens before any Bluetooth traffic, so an expired QR key never
            // reaches the car and stays in waitingLoginGuest.
            if (key.isExpired()) {
                // 密钥过期
                Log.w(TAG, "ocConnectToBle: 非车主第一次登录，传入的钥匙已过期");
                promise.resolve(Constants.FAILURE_CODE_INT);
                return;
            }
            Log.d(TAG, "ocConnectToBle: 非车主第一次登录");
        }

        // The connect target is the key's MAC, so for a saved key the macAddress parameter is not
        // used.
        String mac = key.getMac();
        if (lastScannedDevices.containsKey(mac)) {
            // These fields are set before connect because authorize, installed as the client's
            // authorizer, reads currentUserKey and isBind, and uses rnConnectPromise to tell a JS
            // connect from a reconnect.
            this.currentUserKey = key;
            this.isBind = bindType == 1;
            this.rnConnectPromise = promise;
            BleKey finalKey = key;
            // doOnTerminate clears rnConnectPromise on both success and error; the subscriber
            // lambdas resolve through the captured promise parameter, not the field.
            Disposable disposable = bluetoothClient.connect(mac)
                    .doOnTerminate(() -> this.rnConnectPromise = null)
                    .subscribe(() -> {
                        // 绑定/登录成功
                        Log.d(TAG, "ocConnectToBle: 登录成功");
                        // Records the key that just authorized and drops the pending QR guest key,
                        // so the next non-owner connect falls back to the saved key.
                        keyManager.afterBound(currentUserKey);
                        waitingLoginGuest = null;
                        promise.resolve(Constants.SUCCESS_CODE_INT);
                    }, throwable -> {
                        // Failed responses: VIN and PIN errors resolve the response's own status
                        // code; a security-code error first clears all keys saved for the phone;
                        // an invalid guest key is invalidated and resolves FAILURE_CODE_INT, while
                        // an invalid owner key falls through to the status code; any other failure
                        // toasts the status message and resolves FAILURE_CODE_INT.
                        if (throwable instanceof FailedResponseThrowable) {
                            Response response = ((FailedResponseThrowable) throwable).getResponse();
                            if (response.isInvalidVinError()) {
                                Log.i(TAG, "ocConnectToBle: Vin 码错误");
                            } else if (response.isInvalidPinError()) {
                                Log.i(TAG, "ocConnectToBle: Pin 码错误");
                            } else if (response.isInvalidSecurityCodeError()) {
                                // 安全码错误时清除已保存的key
                                Log.i(TAG, "ocConnectToBle: 安全码错误");
                                keyManager.clearAll(finalKey.getPhoneNum());
                            } else if (response.isInvalidBleKeyError()) {
                                if (finalKey.isOwner()) {
                                    Log.w(TAG, "ocConnectToBle: 蓝牙返回车主钥匙无效："+finalKey);
                                } else {
                                    Log.d(TAG, "ocConnectToBle: 非车主钥匙无效: " + finalKey);
                                    keyManager.invalidBleKey(finalKey);
                                    promise.resolve(Constants.FAILURE_CODE_INT);
                                    return;
                                }
                            } else {
                                Log.i(TAG, "ocConnectToBle: 蓝牙返回绑定或登录错误：" + response.getStatusMsg());
                                Toast.show(response.getStatusMsg());
                                promise.resolve(Constants.FAILURE_CODE_INT);
                                return;
                            }
                            promise.resolve(response.getStatus());
                        } else {
                            // Errors that are not protocol responses, such as connection failures,
                            // show their message and resolve the generic failure code.
                            Log.e(TAG, "ocConnectToBle: 失败：" + throwable.getMessage());
                            Toast.show(throwable.getMessage());
                            promise.resolve(Constants.FAILURE_CODE_INT);
                        }
                    });
            compositeDisposable.add(disposable);
        } else {
            // The key's MAC was not in the last scan, so no connection is attempted and JS gets
            // the no-device code.
            Log.i(TAG, "ocConnectToBle: 指定的mac 地址设备未扫描到: " + mac);
            Toast.show("没有检测到 Mac 地址对应的蓝牙设备");
            promise.resolve(Constants.FAILURE_CODE_INT_NO_DEVICE_WITH_SPECIFIED_MAC);
        }
    }

    /**
     * 连接成功不代表功能已可用，
     * 还需要先同步时间、获取随机数、发送手机型号，然后绑定/登录
     */
    @Override
    public Completable authorize() {

        // 先使用默认的随机数
        packetProcessor.useDefaultRandom();

        // Picks the final step: owner with isBind gives ownerBindKey, owner without it gives
        // ownerLogin, any non-owner key gives guestLogin. currentUserKey must have been set by an
        // earlier ocConnectToBle; for reconnects it is the key of the last connect.
        Completable completable;
        if (currentUserKey.isOwner()) {
            if (isBind) {
                // 车主第一次绑定
                completable = ownerBindKey(currentUserKey);
            } else {
                // 车主 Key 已保存过，重新登录
                completable = ownerLogin(currentUserKey);
            }
        } else {
            completable = guestLogin(currentUserKey);
        }

        // andThen runs each step only after the previous one completes, and an error ends the
        // chain, so a failed time sync means no random request and no login. requestRandom
        // replaces the default random set above before the bind or login request.
        return syncTime()
                .andThen(requestRandom())
                .andThen(sendPhoneModel())
                .andThen(completable)
                .doOnComplete(() -> {
                    // With no JS promise waiting, nothing else would record the key, so a
                    // successful reconnect saves it here and tells JS through CheckAutoConnect
                    // with CheckAutoConnectAction "1".
                    if (rnConnectPromise == null) {
                        Log.d(TAG, "authorize: 自动重连， 绑定/登录成功");
                        WritableMap map = Arguments.createMap();
                        map.putString("CheckAutoConnectAction", "1");
                        jsEventEmitter.emit("CheckAutoConnect", map);
                        keyManager.afterBound(currentUserKey);
                    } else{
                        Log.v(TAG, "authorize: 主动连接 success");
                    }
                }).doOnError(throwable -> {
                    if (rnConnectPromise == null) {
                        Log.e(TAG, "authorize: 自动重连失败", throwable);
                    } else {
                        Log.e(TAG, "authorize: 主动连接失败", throwable);
                    }
                });
    }

    /**
     * Also used by ocGoToParkInOrParkOutView before entering the parking screen; only completion
     * or error matters, the response is discarded.
     */
    private Completable syncTime() {
        Request request = RequestFactory.syncDateTime();
        return packetProcessor.sendRequest(request).toCompletable();
    }

    private Completable sendPhoneModel() {
        Log.d(TAG, "sendPhoneModel: " + Build.MODEL);
        Request request = RequestFactory.phoneModel(Build.MODEL);
        return packetProcessor.sendRequest(request).toCompletable();
    }

    private Completable requestRandom() {
        Request request = RequestFactory.requestRandom();
        // Only a RandomResponse updates the processor's random; any other successful response
        // keeps the default random and the chain still continues.
        return packetProcessor.sendRequest(request).doOnSuccess(response -> {
            if (response instanceof RandomResponse) {
                String random = ((RandomResponse) response).getRandom();
                Log.d(TAG, "requestRandom: 成功");
                packetProcessor.setRandom(random);
            } else {
                Log.w(TAG, "requestRandom: 请求成功，但是没有返回正常的随机数");
            }
        }).toCompletable();
    }

    private Completable ownerBindKey(BleKey ownerKey) {
        Log.d(TAG, "ownerBindKey: "+ ownerKey);
        // The bind sends key, phone, VIN and security code; ownerLogin sends the same without the
        // VIN, and guestLogin sends the validity window instead of a security code.
        Request request = RequestFactory.ownerBindKey(ownerKey.getKey(),  ownerKey.getPhoneNum(),
                ownerKey.getVin(),ownerKey.getSecurityCode());
        return packetProcessor.sendRequest(request).toCompletable();
    }

    private Completable ownerLogin(BleKey ownerKey) {
        Log.d(TAG, "ownerLogin: "+ ownerKey);
        Request request = RequestFactory.ownerLogin(ownerKey.getKey(), ownerKey.getPhoneNum(),
                ownerKey.getSecurityCode());
        return packetProcessor.sendRequest(request).toCompletable();
    }

    private Completable guestLogin(BleKey guestKey) {
        Log.d(TAG, "guestLogin: "+ guestKey);
        Request request = RequestFactory.guestLogin(guestKey.getKey(),
                guestKey.getPhoneNum(), guestKey.getStartTime(), guestKey.getEndTime());
        return packetProcessor.sendRequest(request).toCompletable();
    }

    @ReactMethod
    public void ocModifySafeCode(String phone) {
        Log.d(TAG, "ocModifySafeCode: ");
        // Clears every key saved for the phone; a later connect with an empty MAC then finds no
        // saved key and fails.
        keyManager.clearAll(phone);
    }

    @ReactMethod
    public void ocJudgeHaveInputRecord(String carVin, int rType, String phone, Promise promise) {
        // Resolves "0" when no key exists or when its MAC or key is empty (after calling
        // keyManager.unbound), otherwise a map echoing carVin as vinNO, the stored key as pin, and
        // safeCode only for owner keys.
        BleKey key = keyManager.getBleKeyIfExists(carVin, rType);
        if (key == null) {
            Log.i(TAG, "ocJudgeHaveInputRecord: 未绑定过: " + carVin +
                    ", rType: " + rType + ", phone: " + phone);
            // 0-没绑定过
            promise.resolve("0");
        } else {
            String mac = key.getMac();
            String pinOrKey = key.getKey();
            if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(pinOrKey)) {
                Log.e(TAG, "ocJudgeHaveInputRecord: 绑定过，但是数据错误");
                keyManager.unbound();
                // 绑定过，但是 mac，pin/key 数据保存错误，同样按未绑定处理
                promise.resolve("0");
            } else {
                Log.d(TAG, "ocJudgeHaveInputRecord: 已绑定: " + key);
                WritableMap value = Arguments.createMap();
                value.putString("vinNO", carVin);
                value.putString("pin", pinOrKey);
                if (key.isOwner()) {
                    value.putString("safeCode", key.getSecurityCode());
                }
                promise.resolve(value);
            }
        }
    }

    @ReactMethod
    public void ocModifyBluetoothName(String newName, Promise promise) {
        Request request = RequestFactory.renameBle(newName);
        // Resolves SUCCESS_CODE_INT or FAILURE_CODE_INT and never rejects, so JS must check the
        // value.
        Disposable disposable = packetProcessor.sendRequest(request).toCompletable()
                .subscribe(() -> {
                    Log.i(TAG, "ocModifyBluetoothName: " + newName + ", 成功");
                    promise.resolve(Constants.SUCCESS_CODE_INT);
                }, throwable -> {
                    Log.i(TAG, "ocModifyBluetoothName: " + newName + ", 失败：" + throwable.getMessage());
                    promise.resolve(Constants.FAILURE_CODE_INT);
                });
        compositeDisposable.add(disposable);
    }

    /**
     * Android 端无操作
     */
    @ReactMethod
    public void ocCancelSelectBlelist() {

    }

    @ReactMethod
    public void ocDisconnectDevice(int reason) {
        Log.d(TAG, "ocDisconnectDevice: " + reason);
        // Stored before disconnecting so onDeviceDisconnected reads the requested reason; it stays
        // set until the next connect resets it to 0.
        this.rnDisconnectBleReason = reason;
        bluetoothClient.disconnect();
    }

    /**
     * 从图片中解析二维码，得到临时钥匙信息
     */
    @ReactMethod
    public void ocOpenImagePicker(int rType, Promise promise) {

        // Pipeline: pick an image, decode its QR code, decrypt, split on commas into exactly 8
        // fields. Result codes: 1 for a QR decode error, 2 for any other pick error, 3 for a
        // failed decrypt or a wrong field count, otherwise a map.
        Disposable disposable =
                ImagePicker.pick().flatMap(bitmap -> QrCodeDecoder.decode(bitmap))
                .subscribe(qrContent -> {
                    Log.d(TAG, "ocOpenImagePicker: 二维码解析成功");
                    String decryptContent = GuestKeyCrypto.decrypt(qrContent);
                    if (TextUtils.isEmpty(decryptContent)) {
                        Log.w(TAG, "ocOpenImagePicker: decrypt failed");
                        promise.resolve(3);     // 3-数据加密解析错误
                    } else {
                        // 赋值给 rn 的参数
                        Log.d(TAG, "ocOpenImagePicker: decrypt success");
                        String[] contents = decryptContent.split(",");
                        if (contents.length != 8) {
                            Log.w(TAG, "ocOpenImagePicker: invalid field count: " + contents.length);
                            promise.resolve(3);     // 3-数据加密解析错误
                        } else {
                            // Field positions used: 0 phone, 1 key, 2 a period expanded by
                            // DateUtils into start and end, 3 MAC, 4 VIN, 5 depdsn, 7 carno; field
                            // 6 is not returned.
                            String phone = contents[0];
                            String key = contents[1];
                            String mac = contents[3];
                            String vin = contents[4];
                            String deStarttime = DateUtils.getBleStartTime(contents[2]);
                            String deEndtime = DateUtils.getBleEndTime(contents[2]);
                            // 非车主第一次登录，用于登录连接
                            waitingLoginGuest = BleKey.guest(phone, vin, mac, key, deStarttime, deEndtime, "");

                            WritableMap value = Arguments.createMap();
                            value.putString("dePhone", phone);
                            value.putString("deKey", key);
                            value.putString("demac", mac);
                            value.putString("depdsn", contents[5]);
                            value.putString("devin", vin);
                            value.putString("carno", contents[7]);
                            value.putString("deStarttime", deStarttime);
                            value.putString("deEndtime", deEndtime);
                            promise.resolve(value);
                        }
                    }
                }, throwable -> {
                    Log.i(TAG, "ocOpenImagePicker: 失败：" + throwable.getMessage());
                    if (throwable instanceof QrCodeDecoder.QrDecodeException) {
                        promise.resolve(1);     // 1-二维码图片解析错误
                    } else {
                        promise.resolve(2);     // 2-图片选取错误
                    }
                });
        compositeDisposable.add(disposable);
    }

    @ReactMethod
    public void ocGetNativeBindKeysRecord(int rType, String phone, Promise promise) {
        // Every entry carries bindStatus "1" and vinNO; guest entries also get validTime and
        // isExpired, and a date conversion error only drops those two fields, the entry is still
        // pushed.
        List<BleKey> boundKeys = keyManager.getBoundKeys(phone, rType);
        Log.d(TAG, "ocGetNativeBindKeysRecord: rType: " + rType
                + ", phone: " + phone + ", boundKeys: " + boundKeys);
        WritableArray array = Arguments.createArray();
        for (BleKey key : boundKeys) {
            WritableMap map = Arguments.createMap();
            map.putString("bindStatus", "1");    // 绑定状态
            map.putString("vinNO", key.getVin());
            if (rType == Constants.USER_TYPE_GUEST) {
                // 需要展示有效期及是否过期
                try {
                    String beValidTime = DateUtils.toRnDateTime(key.getEndTime());
                    map.putString("validTime", beValidTime);
                    map.putString("isExpired", key.isInvalid() ? "1" : "0");  // 是否过期
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "ocGetNativeBindKeysRecord: "+e.getMessage());
                }
            }
            array.pushMap(map);
        }
        promise.resolve(array);
    }

    @ReactMethod
    public void ocGetNativeCreateKeysRecord(String vin, int rType, Promise promise) {
        WritableArray array = Arguments.createArray();

        List<GuestKey> generatedGuestKeys = keyManager.getGeneratedGuestKeys();
        // A null or empty list resolves an empty array; an entry whose period cannot be converted
        // is skipped entirely by the continue below.
        if (generatedGuestKeys == null || generatedGuestKeys.isEmpty()) {
            Log.d(TAG, "ocGetNativeCreateKeysRecord: none");
        } else {
            Log.d(TAG, "ocGetNativeCreateKeysRecord: "+ generatedGuestKeys);
            for (GuestKey guestKey : generatedGuestKeys) {
                WritableMap value = Arguments.createMap();
                value.putString("key", guestKey.getKey());
                value.putString("account", guestKey.getPhoneNum());
                try {
                    String period = DateUtils.toRnPeriod(guestKey.getStartTime(), guestKey.getEndTime());
                    value.putString("timeLimit", period);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "ocGetNativeCreateKeysRecord: "+e.getMessage());
                    // 该时间出错，此条不展示
                    continue;
                }
                value.putString("desc", guestKey.getNote());
                value.putString("status", guestKey.isOnlineKey() ? "1" : "0"); // 1-在线钥匙，0-离线钥匙
                value.putString("isExpired", guestKey.isInvalid() ? "1" : "0"); // 是否过期
                array.pushMap(value);
            }
        }
        promise.resolve(array);
    }

    @ReactMethod
    public void ocCreateKeysRecord(String vin, String phone, String note, String startTime, String endTime,
                                   String modifyKey, int isModify, String isOnline, Promise promise) {
        String bleStartTime, bleEndTime;
        // Both times are converted before any key is touched; bad input reports failure with
        // status "0".
        try {
            bleStartTime = DateUtils.toBleDateTime(startTime);
            bleEndTime = DateUtils.toBleDateTime(endTime);
        } catch (IllegalArgumentException e){
            Log.e(TAG, "ocCreateKeysRecord: "+ e.getMessage());
            onModifyOrCreateGuestKeyResult(false, false, promise);
            return;
        }
        // Modify path: a missing key reports failure with status taken from isOnline; a found key
        // gets new times and note, but its phone number is not changed, and is saved again.
        if (isModify == 1) {
            GuestKey guestKey = keyManager.getGuestKey(modifyKey);
            if (guestKey == null) {
                Log.w(TAG, "ocCreateKeysRecord: 修改钥匙，但是未找到对应的钥匙");
                onModifyOrCreateGuestKeyResult(false, "1".equals(isOnline), promise);
            } else {
                guestKey.setStartTime(bleStartTime);
                guestKey.setEndTime(bleEndTime);
                guestKey.setNote(note);
                boolean saveResult = keyManager.saveGuestKey(guestKey);
                Log.i(TAG, String.format("ocCreateKeysRecord: 修改钥匙：%s, %s, %s, %s -- %s",
                        phone, bleStartTime, bleEndTime, modifyKey, saveResult ? "成功" : "失败"));
                onModifyOrCreateGuestKeyResult(saveResult, guestKey.isOnlineKey(), promise);
            }
        } else {
            // Create path: an unused stored key is reused when one exists; an
            // IllegalStateException from the lookup reports failure with status "0".
            GuestKey unusedGuestKey;
            try {
                unusedGuestKey = keyManager.getUnusedGuestKey();
                Log.d(TAG, "ocCreateKeysRecord: unusedGuestKey: "+unusedGuestKey);
            } catch (IllegalStateException e) {
                Log.e(TAG, "ocCreateKeysRecord: "+e.getMessage());
                // 获取未使用的钥匙出错，直接返回生成钥匙失败
                onModifyOrCreateGuestKeyResult(false, false, promise);
                return;
            }
            if (unusedGuestKey == null) {
                // No unused key left, so a new key string from keyManager is registered with the
                // car; only after the car accepts it is it saved as an online key with the current
                // owner key as its pin.
                BleKey ownerKey = keyManager.getCurrentBleKey();
                String guestKey = keyManager.generateGuestKey();
                Disposable disposable = generateOnlineKey(guestKey).subscribe(() -> {
                    GuestKey guestKeyObj = new GuestKey(guestKey, phone, bleStartTime, bleEndTime);
                    guestKeyObj.setPin(ownerKey.getKey());
                    guestKeyObj.setNote(note);
                    guestKeyObj.setOnlineKey(true);
                    boolean success = keyManager.saveGuestKey(guestKeyObj);
                    Log.d(TAG, "ocCreateKeysRecord: 生成在线钥匙：" +guestKeyObj +" -- "
                            +(success ? "成功" : "失败"));
                    onModifyOrCreateGuestKeyResult(success, true, promise);
                }, throwable -> {
                    Log.w(TAG, "ocCreateKeysRecord: 生成在线钥匙失败：" + throwable.getMessage());
                    onModifyOrCreateGuestKeyResult(false, true, promise);
                });
                compositeDisposable.add(disposable);
            } else {
                // The reused key is an offline key, so the result reports status "0"; its phone,
                // times and note are overwritten with the new values.
                Log.d(TAG, String.format("ocCreateKeysRecord: 生成钥匙：%s, %s, %s, %s, %s",
                        "***", phone, bleStartTime, bleEndTime, note));
                unusedGuestKey.setPhoneNum(phone);
                unusedGuestKey.setStartTime(bleStartTime);
                unusedGuestKey.setEndTime(bleEndTime);
                unusedGuestKey.setNote(note);
                boolean saveResult = keyManager.saveGuestKey(unusedGuestKey);
                Log.i(TAG, "ocCreateKeysRecord: 保存结果："+saveResult);
                onModifyOrCreateGuestKeyResult(saveResult, false, promise);
            }
        }
    }

    /**
     * Every create or modify result has the same shape, {code: success or failure string, status:
     * "1" online or "0" offline}, resolved rather than rejected.
     */
    private void onModifyOrCreateGuestKeyResult(boolean success, boolean isOnlineKey, Promise promise) {
        WritableMap map = Arguments.createMap();
        // 结果，字符串类型
        map.putString("code", success ? Constants.SUCCESS_CODE_STRING : Constants.FAILURE_CODE_STRING);
        // 1-在线钥匙，0-离线钥匙
        map.putString("status", isOnlineKey ? "1" :"0");
        promise.resolve(map);
    }

    private Completable generateOnlineKey(String guestKey) {
        Request request = RequestFactory.generateOnlineKey(guestKey);
        return packetProcessor.sendRequest(request).toCompletable();
    }

    @ReactMethod
    public void ocCreateEncryptedString(String phone, String key, String time, String vin,
                                        String psdn, String carType, String carNo, Promise promise) {
        String bleLimitTime;
        try {
            // A period that cannot be converted resolves FAILURE_CODE_STRING, the same promise
            // channel as the encrypted text, so JS must compare against that string.
            bleLimitTime = DateUtils.toBlePeriod(time);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "ocCreateEncryptedString: "+e.getMessage());
            promise.resolve(Constants.FAILURE_CODE_STRING);
            return;
        }
        Log.d(TAG, String.format("ocCreateEncryptedString: %s, %s, %s, %s, %s, %s, %s",
                phone, TextUtils.isEmpty(key) ? "" : "***", bleLimitTime, vin, psdn, carType, carNo));

        // 保存的 mac
        BleKey ownerKey = keyManager.getBleKeyIfExists(vin, Constants.USER_TYPE_OWNER);
        if (ownerKey == null || TextUtils.isEmpty(ownerKey.getMac())) {
            Log.e(TAG, "ocCreateEncryptedString: 保存数据中没有获取到mac 地址");
            promise.resolve(Constants.FAILURE_CODE_STRING);
        } else {
            String mac = ownerKey.getMac();
            // The arguments follow the same order as the fields ocOpenImagePicker reads after
            // decrypting: phone, key, period, MAC, VIN, psdn, car type, car number.
            String encryptedContent = GuestKeyCrypto.encrypt(phone, key, bleLimitTime,
                    mac, vin, psdn, carType, carNo);
            promise.resolve(encryptedContent);
        }
    }

    @ReactMethod
    public void ocDeleteOneKeysRecord(String vin, String key, int rType, Promise promise) {
        // Only owner rType may delete; an unknown key resolves success without contacting the car.
        if (rType != Constants.USER_TYPE_OWNER) {
            Log.e(TAG, "ocDeleteOneKeysRecord: 非车主解绑调用方法错误");
            promise.resolve(Constants.FAILURE_CODE_INT);
        } else {
            GuestKey toDel = keyManager.getGuestKey(key);
            if (toDel == null) {
                // 没有找到对应的钥匙
                Log.w(TAG, "ocDeleteOneKeysRecord: 查询不到要删除的钥匙");
                promise.resolve(Constants.SUCCESS_CODE_INT);  // 直接返回成功
            } else {
                Request request = RequestFactory.unregisterGuestKey(key);
                Disposable disposable = packetProcessor.sendRequest(request).subscribe(response -> {
                    // 成功
                    keyManager.removeGuestKey(key);
                    if (response instanceof OfflineKeyResponse) {
                        String newLockKey = ((OfflineKeyResponse) response).getKey();
                        Log.d(TAG, String.format("ocDeleteOneKeysRecord: 删除离线密钥成功：%d, %s, 获取到新的密钥",
                                rType, vin));
                        keyManager.onNewOfflineKeyReceived(newLockKey);
                    } else {
                        Log.d(TAG, String.format("ocDeleteOneKeysRecord: 删除在线密钥(?)成功：%d, %s",
                                rType, vin));
                    }
                    promise.resolve(Constants.SUCCESS_CODE_INT);
                }, throwable -> {
                    Log.e(TAG, String.format("ocDeleteOneKeysRecord: 删除钥匙失败：%d, %s, %s",
                            rType, vin, throwable.getMessage()));

                    promise.resolve(Constants.FAILURE_CODE_INT);
                });
                compositeDisposable.add(disposable);
            }
        }
    }

    @ReactMethod
    public void ocGuestDeleteOneKeysRecord(String vin, int rType, Promise promise) {
        // 区分当前登录车辆和已绑定车辆
        BleKey currentKey = keyManager.getCurrentBleKey();
        // Guest unbind is local only: the currently logged-in vehicle is unbound, any other VIN is
        // removed from the saved keys, and the result is always success.
        if (currentKey != null && vin.equals(currentKey.getVin())) {
            Log.d(TAG, "ocGuestDeleteOneKeysRecord: 非车主解绑当前登录设备");
            keyManager.unbound();
        } else {
            Log.d(TAG, "ocGuestDeleteOneKeysRecord: 非车主解绑既往绑定设备");
            keyManager.removeBleKey(vin, rType);
        }
        promise.resolve(Constants.SUCCESS_CODE_INT);
    }

    @ReactMethod
    public void ocLogOutOwner(String rType, String vin, Promise promise) {
        // The owner binding is removed locally only after the car acknowledges the unregister
        // request.
        Request request = RequestFactory.unregisterOwnerKey();
        Disposable disposable = packetProcessor.sendRequest(request).toCompletable()
                .subscribe(() -> {
                    // 成功
                    Log.i(TAG, "ocLogOutOwner: 车主解绑: " + vin);
                    keyManager.unbound();
                    promise.resolve(Constants.SUCCESS_CODE_INT);
                }, throwable -> {
                    Log.e(TAG, "ocLogOutOwner: "+throwable.getMessage());
                    promise.resolve(Constants.FAILURE_CODE_INT);
                });
        compositeDisposable.add(disposable);
    }

    public void ocLogoutDisconnectDevice() {
        Log.i(TAG, "ocLogoutDisconnectDevice: ");
        // Disconnects and disposes all pending subscriptions; promises still waiting on them are
        // never resolved.
        bluetoothClient.disconnect();
        compositeDisposable.dispose();
    }

    /**
     * 清理失效的钥匙，通过 promise 返回 1-清理成功；0-清理失败
     */
    @ReactMethod
    public void ocCleanExpiredKeys(int rType, Promise promise) {
        Log.i(TAG, "ocCleanExpiredKeys: "+rType);
        // Local cleanup only; the boolean from keyManager is mapped to the success or failure
        // code.
        boolean success = keyManager.clearInvalidBleKeys();
        promise.resolve(success ? Constants.SUCCESS_CODE_INT : Constants.FAILURE_CODE_INT);
    }

    @ReactMethod
    public void ocDeleteAllKeysRecord(String vin, int rType, Promise promise) {
        // Example: three generated keys, two invalid and one of those offline, gives invalidKeys
        // of size 2 and offlineKeys of size 1, and a single request unregisters both. A null list
        // or no invalid keys resolves success without a request.
        List<GuestKey> guestKeyList = keyManager.getGeneratedGuestKeys();
        if (guestKeyList == null) {
            Log.w(TAG, "ocDeleteAllKeysRecord: 未获取到失效的钥匙");
            promise.resolve(Constants.SUCCESS_CODE_INT);  // 直接返回成功
        } else {
            List<String> invalidKeys = new ArrayList<>();
            List<GuestKey> offlineKeys = new ArrayList<>();
            for (GuestKey guestKey : guestKeyList) {
                if (guestKey.isInvalid()) {
                    invalidKeys.add(guestKey.getKey());
                    if (!guestKey.isOnlineKey()) {
                        offlineKeys.add(guestKey);
                    }
                }
            }
            if (invalidKeys.isEmpty()) {
                Log.d(TAG, "ocDeleteAllKeysRecord: 没有已失效的钥匙");
                promise.resolve(Constants.SUCCESS_CODE_INT);  // 直接返回成功
            } else {
                Log.i(TAG, "ocDeleteAllKeysRecord: 失效的钥匙数量：" + invalidKeys.size()
                        + "\n其中的离线钥匙数量："+ offlineKeys.size());
                Request request = RequestFactory.unregisterMultipleGuestKey(invalidKeys);
                Disposable disposable = packetProcessor.sendRequest(request).subscribe(response -> {
                    // 成功
                    keyManager.removeGuestKeys(invalidKeys);
                    if (response instanceof OfflineKeyResponse) {
                        List<String> offlineKeyList = ((OfflineKeyResponse) response).getKeyList();
                        if (offlineKeyList.size() != 10) {
                            Log.w(TAG, "ocDeleteAllKeysRecord: 返回的离线密钥数量错误：" + offlineKeyList.size());
                        } else {
                            Log.d(TAG, "ocDeleteAllKeysRecord: 返回的离线密钥数量：" + offlineKeyList.size());
                        }
                        keyManager.onEmptyOfflineKeysReceived(offlineKeyList);
                    } else {
                        if (!offlineKeys.isEmpty()) {
                            Log.w(TAG, "ocDeleteAllKeysRecord: 删除了离线密钥，但是没有返回新的密钥");
                        }
                    }
                    promise.resolve(Constants.SUCCESS_CODE_INT);
                }, throwable -> {
                    Log.w(TAG, "ocDeleteAllKeysRecord: "+throwable.getMessage());
                    promise.resolve(Constants.FAILURE_CODE_INT);
                });
                compositeDisposable.add(disposable);
            }
        }
    }

    /**
     * 车辆控制
     */
    @ReactMethod
    public void ocCarControlStatusWithKey(String key, int status, Promise promise) {
        Log.d(TAG, "ocCarControlStatusWithKey: key: " + key+", status: "+ status);
        // The JS key string is mapped to a CarSensor; an unknown name fails at once. A status
        // equal to CAR_CONTROL_STATUS_ON means ON, any other value means OFF, and the controller's
        // callback resolves the promise.
        CarSensor carSensor = RNVariableTransformer.getCarSensor(key);
        if (carSensor == null) {
            Log.e(TAG, "ocCarControlStatusWithKey: 参数错误："+key);
            promise.resolve(Constants.FAILURE_CODE_INT);
        } else {
            SensorStatus sensorStatus = status == Constants.CAR_CONTROL_STATUS_ON ? SensorStatus.ON : SensorStatus.OFF;
            carController.control(carSensor, sensorStatus, controlResult -> {
                if (controlResult) {
                    promise.resolve(Constants.SUCCESS_CODE_INT);
                } else {
                    promise.resolve(Constants.FAILURE_CODE_INT);
                }
            });
        }
    }

    /**
     * 进入或退出泊车界面，type 为 "1" 时进入；
     * 进入泊车页面时先发送时间同步指令
     */
    @ReactMethod
    public void ocGoToParkInOrParkOutView(String type) {
        Log.i(TAG, "ocGoToParkInOrParkOutView: " + type);

        Context context = getReactApplicationContext();
        // "1" enters the parking screen: battery updates, the Bluetooth service, keep-screen-on on
        // the main thread, then a time sync. Any other value, including null, exits and reverses
        // the first three steps.
        if ("1".equals(type)) {
            // 进入泊车交互界面，开始更新电池信息
            BatteryUpdater.getInstance().startUpdate(context);

            // 进入泊车交互界面，启动蓝牙服务
            BluetoothService.start(context);

            // 在主线程设置屏幕常亮
            Completable.fromAction(()->{
                Activity activity = GlobalConfig.getInstance().getCurrentActivity();
                if (activity != null) {
                    Log.d(TAG, "ocGoToParkInOrParkOutView: 设置屏幕常亮");
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    Log.w(TAG, "ocGoToParkInOrParkOutView: 无法获取当前Activity");
                }
            }).subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(Functions.EMPTY_ACTION, throwable -> {
                Log.w(TAG, "ocGoToParkInOrParkOutView: --- " + throwable);
            });

            // 时间同步结束后（无论成功与否）进入泊车模式
            syncTime().doOnTerminate(() -> {
                Log.d(TAG, "ocGoToParkInOrParkOutView: 进入泊车界面，先同步时间");
                parkingController.enterParkingModule();
            }).subscribe(Functions.EMPTY_ACTION, throwable -> Log.i(TAG, "ocGoToParkInOrParkOutView: 同步时间出错：" + throwable.getMessage()));
        } else {
            // 退出泊车交互界面，停止更新电池信息
            BatteryUpdater.getInstance().stopUpdate();

            // 退出泊车交互界面，停止蓝牙服务
            BluetoothService.stop(context);

            // 取消屏幕常亮
            Completable.fromAction(()->{
                Activity activity = GlobalConfig.getInstance().getCurrentActivity();
                if (activity != null) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    Log.w(TAG, "ocGoToParkInOrParkOutView: 无法获取当前Activity");
                }
            }).subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(Functions.EMPTY_ACTION, throwable -> {
                        Log.w(TAG, "ocGoToParkInOrParkOutView: +++ " + throwable);
                    });
            // Exiting sends the exit command directly, with no time sync first.
            parkingController.exitParkingModule();
        }
    }

    @ReactMethod
    public void ocSelectParkingDirection(String type) {
        // An unknown direction string is only logged; there is no promise, so JS gets no feedback.
        ParkOutDirection parkOutDirection = RNVariableTransformer.getParkOutDirection(type);
        Log.i(TAG, "ocSelectParkingDirection: " + type +", parkOutDirection: "+parkOutDirection);
        if (parkOutDirection == null) {
            Log.e(TAG, "ocSelectParkingDirection: 参数错误："+type);
        } else {
            parkingController.chooseParkOutDirection(parkOutDirection);
        }
    }

    /**
     * 泊车过程中，车主主动暂停/恢复泊车
     * @param type 1-恢复，其他-暂停
     */
    @ReactMethod
    public void ocONParkingOrInterruptParking(String type) {
        Log.i(TAG, "ocONParkingOrInterruptParking: " + type);
        // Only the exact string "1" resumes; any other value, including null, pauses.
        if ("1".equals(type)) {
            parkingController.resumeParking();
        } else {
            parkingController.pauseParking();
        }
    }

    @ReactMethod
    public void ocReadyToPark(String type) {
        // An unknown status string is logged and nothing is sent to the car.
        ParkingClientStatus clientStatus = RNVariableTransformer.getParkingClientStatus(type);
        if (clientStatus == null) {
            Log.e(TAG, "ocReadyToPark: 参数错误：" + type);
        } else {
            Log.i(TAG, "ocReadyToPark: " + type + ", status: " + clientStatus);
            parkingController.reportParkingClientStatus(clientStatus);
        }
    }

    /**
     * 开始向车机发送心跳
     */
    @ReactMethod
    public void ocSendHeart() {
        Log.i(TAG, "ocSendHeart: ");
        // Heartbeats run until ocCancelSendHeart calls stopSendHeartbeat.
        parkingController.startSendHeartbeat();
    }

    /**
     * 停止向车机发送心跳
     */
    @ReactMethod
    public void ocCancelSendHeart() {
        Log.i(TAG, "ocCancelSendHeart: ");
        parkingController.stopSendHeartbeat();
    }

    /**
     * 刷新车辆及泊车状态
     */
    @ReactMethod
    public void ocSynCarStatus() {
        Log.i(TAG, "ocSynCarStatus: ");
        // Results come back asynchronously through the subscriber callbacks below as
        // OCSendCarStatus and parking events.
        carController.requireLatest();
        parkingController.requireLatest();
    }

    @Override
    public void onNotification(@NonNull Notification notification) {
        // The car controller sees each notification first; the parking controller gets it only if
        // the car controller did not handle it, and one neither handles is just logged.
        boolean isHandled = carController.handleNotification(notification);
        if (!isHandled) {
            isHandled = parkingController.handleNotification(notification);
        }
        if (!isHandled) {
            Log.e(TAG, "onNotification: 未被处理的Notification："+notification);
        }
    }

    @Override
    public void onSensorStatusChanged(Map<CarSensor, SensorStatus> statusMap) {
        WritableMap map = RNVariableTransformer.getRNSensorStatus(statusMap);
        // The sensor map is converted by RNVariableTransformer and sent whole as
        // "OCSendCarStatus".
        jsEventEmitter.emit("OCSendCarStatus", map);
    }

    @Override
    public void onFeedback1(boolean isKeyOFF, boolean cModeStatus) {
        Log.d(TAG, "onFeedback1: 反馈信号更新：" + isKeyOFF + ", " + cModeStatus);
        WritableMap map = Arguments.createMap();
        // keyStatus is "1" when the key is off; both flags travel as strings on "OCSendOFFStatus".
        map.putString("keyStatus", isKeyOFF ? "1" : "0");
        map.putString("cModeStatus", cModeStatus ? "1" : "0");
        jsEventEmitter.emit("OCSendOFFStatus", map);
    }

    @Override
    public void onFeedback2(boolean isSuccess, String errorReason) {
        WritableMap map = Arguments.createMap();
        // Sent on "OCSendEngineError" with the controller's reason text unchanged.
        map.putString("code", isSuccess ? Constants.SUCCESS_CODE_STRING : Constants.FAILURE_CODE_STRING);
        map.putString("reason", errorReason);
        jsEventEmitter.emit("OCSendEngineError", map);
    }

    @Override
    public void onParkingStatusChanged(ParkingController.ParkingStatus oldStatus, ParkingController.ParkingStatus newStatus) {
        ParkingServiceStatus serviceStatus = newStatus.getServiceStatus();
        // Checked in order, and only the first match emits: completed, failed (type "2"), paused
        // (type "1"), then the in-progress states. OCSendToRN also carries type "3" from
        // onBleDistanceChanged; the completed event has no type.
        if (serviceStatus.isCompleted()) {
            Log.i(TAG, "emitBleNotificationEvent: 泊车完成通知");
            WritableMap output = Arguments.createMap();
            output.putString("code", Constants.SUCCESS_CODE_STRING);
            output.putString("reason", "");
            jsEventEmitter.emit("OCSendToRN", output);
        } else if (serviceStatus.isFailed()) {
            Log.i(TAG, "emitBleNotificationEvent: 泊车失败通知：" + newStatus.getPausedOrFailureReason());
            WritableMap output = Arguments.createMap();
            output.putString("code", Constants.FAILURE_CODE_STRING);
            output.putString("type", "2");  // 2-泊车失败
            output.putString("reason", newStatus.getPausedOrFailureReason());
            jsEventEmitter.emit("OCSendToRN", output);
        } else if (serviceStatus.isPaused()) {
            Log.i(TAG, "onParkingStatusChanged: 接收到可恢复中断信号");
            WritableMap map = Arguments.createMap();
            map.putString("code", Constants.FAILURE_CODE_STRING);
            map.putString("type", "1");  // 1-可恢复中断
            map.putString("reason", newStatus.getPausedOrFailureReason());
            jsEventEmitter.emit("OCSendToRN", map);
        } else if (serviceStatus.isSearching() || newStatus.isServiceRequestSelectDir()
                || newStatus.isServiceRequestParking() || newStatus.isRemoteParkingMode()) {
            // 泊车过程中的状态，在这里统一处理
            Log.d(TAG, "onParkingStatusChanged: 泊车状态更新");
            WritableMap map = Arguments.createMap();
            // Each in-progress field holds a fixed code string when its flag is set and ""
            // otherwise. Example: searching in remote parking mode gives search "010", park "01",
            // parkSwitch "" and dirSelect "".
            map.putString("search", serviceStatus.isSearching() ? "010" : "");
            map.putString("parkSwitch", newStatus.isServiceRequestParking() ? "01001" : "");
            map.putString("park", newStatus.isRemoteParkingMode() ? "01" : "");
            map.putString("dirSelect", newStatus.isServiceRequestSelectDir() ? "01110" : "");
            jsEventEmitter.emit("OCSendParking", map);
        }

        // Leaving the paused state is only logged; JS gets no separate event for it.
        if (oldStatus != null && oldStatus.getServiceStatus().isPaused()) {
            Log.i(TAG, "onParkingStatusChanged: 可恢复中断消除");
        }
    }

    @Override
    public void onBleDistanceChanged(DistanceNotification.BleDistance distance) {
        Log.i(TAG, "onBleDistanceChanged: " + distance);
        WritableMap map = Arguments.createMap();
        // The distance warning reuses OCSendToRN with the failure code and type "3", plus the
        // distance from RNVariableTransformer and a fixed message.
        map.putString("code", Constants.FAILURE_CODE_STRING);
        map.putString("type", "3");  // 3-距离变远
        map.putString("distance", RNVariableTransformer.getBleDistanceValue(distance));
        map.putString("reason", "请离开车辆2米以上");
        jsEventEmitter.emit("OCSendToRN", map);
    }
}
