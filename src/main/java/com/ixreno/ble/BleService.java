package com.ixreno.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.ixreno.gatt.GattAttributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * GATT client for the car's BLE module, one BluetoothGatt per address. Events go to the callback
 * handed to LocalBinder.getService and to every callback added with addBleCallBack. The maps are
 * touched from the callers' threads, the GATT callback threads and the main looper, which runs
 * the connect timers and the reconnects.
 */
public class BleService extends Service {
    private static final String TAG = "BleService";

    /**
     * The write and notify characteristics are looked up only under this service.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("00001000-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_UUID = UUID.fromString("00001001-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_UUID = UUID.fromString("00001002-0000-1000-8000-00805f9b34fb");

    public class LocalBinder extends Binder {
        /**
         * Replaces the callback of an earlier getService; added callbacks stay.
         */
        public BleService getService(BleCallBack callBack) {
            // In callBacks() this callback always comes before the added ones.
            bleCallBack = callBack;
            return BleService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    private BluetoothAdapter bluetoothAdapter;
    private BleCallBack bleCallBack;
    /**
     * Copy-on-write, so callbacks can be added or removed while another thread is delivering an
     * event.
     */
    private final List<BleCallBack> bleCallBacks = new CopyOnWriteArrayList<>();

    private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<>();
    /**
     * An address has an entry only from connectGatt until its gatt is closed. A missing entry
     * reads as disconnected.
     */
    private final Map<String, Integer> connectionStates = new ConcurrentHashMap<>();
    /**
     * Addresses whose link is brought back by the service when it drops without disconnect().
     */
    private final Set<String> autoConnectAddresses =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Map<String, Runnable> connectTimers = new ConcurrentHashMap<>();
    /**
     * This value is read when a timer starts, so setConnectTimeout applies only to later connects.
     */
    private long connectTimeout = 10 * 1000;

    /**
     * Timers and reconnects run one after another on the main looper, but not in step with the
     * GATT callback threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Pending timers and reconnects are dropped first, so none of them can open a new gatt
        // after the closes below.
        handler.removeCallbacksAndMessages(null);
        // The keys are copied because closeBluetoothGatt removes entries from the map.
        for (String address : new ArrayList<>(gatts.keySet())) {
            closeBluetoothGatt(address);
        }
        super.onDestroy();
    }

    public boolean initialize() {
        // This is null on a device without Bluetooth. connect then refuses every address.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null;
    }

    public void setConnectTimeout(long millis) {
        connectTimeout = millis;
    }

    /**
     * Notification bytes always reach the callbacks as the module sent them; this service has no
     * decoding to switch on, and every caller passes false.
     */
    public void setDecode(boolean decode) {
    }

    public void addBleCallBack(BleCallBack callBack) {
        bleCallBacks.add(callBack);
    }

    public void removeBleCallBack(BleCallBack callBack) {
        bleCallBacks.remove(callBack);
    }

    /**
     * Starts a fresh connection over LE, closing any gatt the address still has. The result says
     * only whether the attempt started: onConnected, onConnectionError or, after the connect
     * timeout, onConnectTimeout follows. With autoConnect the link is brought back whenever it
     * drops without disconnect(), until setAutoConnect(address, false).
     */
    public boolean connect(String address, boolean autoConnect) {
        if (bluetoothAdapter == null) {
            Log.w(TAG, "connect() - not initialized");
            return false;
        }
        // Closing first keeps the address at one gatt and cancels the previous attempt's timer.
        closeBluetoothGatt(address);
        setAutoConnect(address, autoConnect);
        // The timer starts before connectGatt because the connection can be reported inside that
        // call. The report cancels the timer. A timer started after it would later close a working
        // link.
        startConnectTimer(address);
        BluetoothGatt gatt = connectGatt(bluetoothAdapter.getRemoteDevice(address), autoConnect);
        Log.i(TAG, "connect() - " + address + ", autoConnect=" + autoConnect + ", ok=" + (gatt != null));
        if (gatt == null) {
            // This also cancels the timer started above.
            closeBluetoothGatt(address);
            return false;
        }
        return true;
    }

    public void setAutoConnect(String address, boolean autoConnect) {
        if (autoConnect) {
            autoConnectAddresses.add(address);
        } else {
            autoConnectAddresses.remove(address);
        }
    }

    /**
     * Ends the link on request, so it is not brought back. The gatt stays until the disconnect
     * is reported or closeBluetoothGatt is called.
     */
    public void disconnect(String address) {
        // Taken out of the set before disconnecting, so the drop report closes the gatt instead of
        // reconnecting.
        autoConnectAddresses.remove(address);
        BluetoothGatt gatt = gatts.get(address);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Closes the address's gatt without any callback and stops its connect timer.
     */
    public void closeBluetoothGatt(String address) {
        // The timer is stopped first, so it cannot close the address again afterwards.
        cancelConnectTimer(address);
        connectionStates.remove(address);
        BluetoothGatt gatt = gatts.remove(address);
        if (gatt != null) {
            // After close, no more events of this gatt reach the callbacks.
            gatt.close();
        }
    }

    public BluetoothGatt getBluetoothGatt(String address) {
        return gatts.get(address);
    }

    /**
     * One of BluetoothProfile's STATE_ values; an address without a gatt is disconnected.
     */
    public int getConnectionState(String address) {
        Integer state = connectionStates.get(address);
        return state == null ? BluetoothProfile.STATE_DISCONNECTED : state;
    }

    public boolean requestMtu(String address, int mtu) {
        BluetoothGatt gatt = gatts.get(address);
        // requestMtu exists from Lollipop on; below that the answer is always false. True only
        // means the request started; onMtuChanged reports the outcome.
        return gatt != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && gatt.requestMtu(mtu);
    }

    /**
     * Switches on the notifications of the car's notify characteristic; onDescriptorWrite
     * reports when the module has them on.
     */
    public boolean enableNotification(String address) {
        BluetoothGatt gatt = gatts.get(address);
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, NOTIFY_UUID);
        // False when there is no gatt, no service or no notify characteristic.
        return characteristic != null && setCharacteristicNotification(gatt, characteristic, true);
    }

    /**
     * Sets the characteristic's notifications on the gatt and writes its client characteristic
     * configuration descriptor to match; false when either is refused or there is no such
     * descriptor.
     */
    public boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                                 boolean enable) {
        // The gatt must not be null. This call only routes notifications on the phone; the
        // descriptor write below is what tells the module.
        if (!gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(GattAttributes.Client_Characteristic_Configuration);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * Writes data to the car's write characteristic: an acknowledged write unless noResponse.
     * True means the write was started; onCharacteristicWrite reports its end.
     */
    public boolean send(String address, byte[] data, boolean noResponse) {
        BluetoothGatt gatt = gatts.get(address);
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, WRITE_UUID);
        if (characteristic == null) {
            return false;
        }
        // The write type is stored on the shared characteristic object, so it is set again on
        // every send.
        characteristic.setWriteType(noResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(data);
        return gatt.writeCharacteristic(characteristic);
    }

    private static BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID uuid) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE_UUID);
        return service == null ? null : service.getCharacteristic(uuid);
    }

    /**
     * The state is set first, since a device can answer inside connectGatt.
     */
    private BluetoothGatt connectGatt(BluetoothDevice device, boolean autoConnect) {
        connectionStates.put(device.getAddress(), BluetoothProfile.STATE_CONNECTING);
        BluetoothGatt gatt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // TRANSPORT_LE needs Marshmallow. Older versions let the platform choose the
            // transport.
            gatt = device.connectGatt(this, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(this, autoConnect, gattCallback);
        }
        if (gatt != null) {
            gatts.put(device.getAddress(), gatt);
        } else {
            // On failure the state is removed, so the address reads disconnected.
            connectionStates.remove(device.getAddress());
        }
        return gatt;
    }

    private void startConnectTimer(final String address) {
        Runnable timer = new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "connect timeout: " + address);
                // The gatt is closed before the callbacks run, so they see the address
                // disconnected and can connect again.
                closeBluetoothGatt(address);
                for (BleCallBack callBack : callBacks()) {
                    callBack.onConnectTimeout(address);
                }
            }
        };
        // Any earlier timer for the address was already cancelled by the closeBluetoothGatt in
        // connect.
        connectTimers.put(address, timer);
        handler.postDelayed(timer, connectTimeout);
    }

    private void cancelConnectTimer(String address) {
        Runnable timer = connectTimers.remove(address);
        if (timer != null) {
            handler.removeCallbacks(timer);
        }
    }

    /**
     * Replaces the dropped gatt with a new auto-connect one, which connects when the device is in
     * reach again; no timer limits it. Nothing happens when disconnect(), setAutoConnect(false),
     * closeBluetoothGatt or a new connect came first.
     */
    private void reconnect(final String address, final BluetoothGatt gatt) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Comparing identity skips the reconnect when a newer gatt has replaced this one.
                if (autoConnectAddresses.contains(address) && gatts.get(address) == gatt) {
                    Log.i(TAG, "reconnect: " + address);
                    // The old gatt is closed before a new one opens, so the address never holds
                    // two.
                    gatt.close();
                    gatts.remove(address);
                    connectGatt(gatt.getDevice(), true);
                }
            }
        });
    }

    /**
     * Callbacks run over a snapshot, so one of them may add or remove callbacks during delivery.
     */
    private List<BleCallBack> callBacks() {
        List<BleCallBack> list = new ArrayList<>();
        if (bleCallBack != null) {
            list.add(bleCallBack);
        }
        list.addAll(bleCallBacks);
        return list;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        /**
         * Connected: onConnected, then service discovery. Any other change ends the link: the
         * gatt is closed, or, when an auto-connect link that was up dropped, replaced by a
         * reconnecting one.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            Log.i(TAG, "onConnectionStateChange() - " + address + ", status=" + status + ", newState=" + newState);
            // Any state report ends the wait of a connect attempt.
            cancelConnectTimer(address);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // The gatt is stored here too, because the report can arrive inside connectGatt
                // before it has been stored there.
                gatts.put(address, gatt);
                connectionStates.put(address, BluetoothProfile.STATE_CONNECTED);
                for (BleCallBack callBack : callBacks()) {
                    callBack.onConnected(address);
                }
                gatt.discoverServices();
                return;
            }

            // The previous state tells the cases apart. It is null after a close, CONNECTING for a
            // failed attempt, and CONNECTED for a dropped link.
            Integer lastState = connectionStates.put(address, BluetoothProfile.STATE_DISCONNECTED);
            for (BleCallBack callBack : callBacks()) {
                // GATT_SUCCESS with a non-connected state is an ordinary disconnect. Any other
                // status is reported as an error.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callBack.onDisconnected(address);
                } else {
                    callBack.onConnectionError(address, status, newState);
                }
            }
            // Only a link that was up is brought back. A failed first attempt is closed even with
            // autoConnect.
            if (lastState != null && lastState == BluetoothProfile.STATE_CONNECTED
                    && autoConnectAddresses.contains(address)) {
                reconnect(address, gatt);
            } else {
                // The map entry is removed only if it is still this gatt, since a later connect
                // may have stored a newer one.
                if (gatts.get(address) == gatt) {
                    gatts.remove(address);
                }
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is only logged; no callback hears of it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String address = gatt.getDevice().getAddress();
                for (BleCallBack callBack : callBacks()) {
                    callBack.onServicesDiscovered(address);
                }
            } else {
                Log.w(TAG, "onServicesDiscovered() - status=" + status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            String address = gatt.getDevice().getAddress();
            for (BleCallBack callBack : callBacks()) {
                callBack.onMtuChanged(address, mtu, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            String address = gatt.getDevice().getAddress();
            for (BleCallBack callBack : callBacks()) {
                callBack.onDescriptorWrite(address, descriptor, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String address = gatt.getDevice().getAddress();
            for (BleCallBack callBack : callBacks()) {
                callBack.onCharacteristicWrite(address, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String address = gatt.getDevice().getAddress();
            for (BleCallBack callBack : callBacks()) {
                callBack.onCharacteristicChanged(address, characteristic);
            }
        }
    };
}
