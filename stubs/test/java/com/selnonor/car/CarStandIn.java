package com.selnonor.car;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.ParcelUuid;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the car's BLE module, a device no JVM has: it plays the module under Robolectric's
 * Bluetooth shadows. It accepts connectGatt (ShadowBluetoothDevice's gatt connection interceptor),
 * offers service 0x1000 with write 0x1001 and notify 0x1002 (with its CCCD), reads each written
 * frame with its own frame code (AES/ECB/NoPadding, CRC-16/CCITT-FALSE; the app's protocol classes
 * are not used, so a fault there cannot hide) and answers as the app's Response.decode reads
 * answers. Owner bind/login is checked against the VIN, PIN and safe code it is set up with (24,
 * 23, 25), guest login against guestKeys (19); other requests are accepted.
 */
public class CarStandIn {
    public static final UUID SERVICE = UUID.fromString("00001000-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("00001001-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("00001002-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte[] DEFAULT_RANDOM = {0x0F, 0x0E, 0x0D, 0x0C, 0x0B, 0x0A};

    /** A frame the app wrote: value is the decrypted payload's length bytes after tag and length. */
    public static class Received {
        public final int msgId;
        public final int cmd;
        public final int tag;
        public final byte[] value;
        public final boolean underRandom;

        Received(int msgId, int cmd, int tag, byte[] value, boolean underRandom) {
            this.msgId = msgId;
            this.cmd = cmd;
            this.tag = tag;
            this.value = value;
            this.underRandom = underRandom;
        }
    }

    public final String mac;
    public final BluetoothDevice device;
    /** Guest keys (12 hex digits, lower case) the car lets log in. */
    public final Set<String> guestKeys = ConcurrentHashMap.newKeySet();
    /** New offline keys (12 hex digits each) the car gives with its answer to the next accepted cmd 0x06. */
    public volatile String[] offlineKeys;
    public final List<Received> received = new CopyOnWriteArrayList<>();
    private final Map<Integer, Integer> statuses = new ConcurrentHashMap<>();
    private final String vin;
    private final String pin;
    private final String safeCode;
    private ScanResult advertisement;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private volatile BluetoothGattCharacteristic notify;
    /** Drawn on a random request; each new link starts without one. */
    private volatile byte[] random;

    public CarStandIn(String mac, String name, String vin, String pin, String safeCode) {
        this.mac = mac;
        this.vin = vin;
        this.pin = pin;
        this.safeCode = safeCode;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Makes the next scans see the car, and lets the app scan (location permission, GPS on). */
    public void advertise() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(device).setUuids(new ParcelUuid[]{new ParcelUuid(SERVICE)});
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), -50, 0);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(advertisement);
    }

    /** Later scans no longer see the car (the shadow scanner has no removal of its own). */
    public void stopAdvertising() {
        ((Set<?>) ReflectionHelpers.getField(shadowOf(BluetoothAdapter.getDefaultAdapter()
                .getBluetoothLeScanner()), "scanResults")).remove(advertisement);
    }

    /**
     * Answers every later request of cmd with this status; a negative one gives no answer, null
     * gives back the normal answer.
     */
    public void answer(int cmd, Integer status) {
        if (status == null) {
            statuses.remove(cmd);
        } else {
            statuses.put(cmd, status);
        }
    }

    /** The car drops the link (the app's BleService then reconnects by itself, and the car accepts). */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(mac);
    }

    /**
     * Sends a frame of its own: payload is tag, length, value as the app reads it, encrypted with
     * the link's random (the default one for msgId 2 cmd 0x00/0x03 or before a random was drawn).
     */
    public void push(int msgId, int cmd, int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        send(msgId, cmd, bytes, true);
    }

    public List<Integer> cmds() {
        List<Integer> cmds = new ArrayList<>();
        for (Received r : received) {
            cmds.add(r.cmd);
        }
        return cmds;
    }

    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notification = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notification.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notification);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notification);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link(app));
        notify = notification;
        random = null;
        gatt = newGatt;
        shadow.notifyConnection(mac);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private void receive(byte[] frame) {
        int msgId = frame[5];
        int cmd = frame[6];
        byte[] encrypted = Arrays.copyOfRange(frame, 7, frame.length - 2);
        boolean underRandom = false;
        byte[] payload = null;
        if (random != null && !(msgId == 2 && (cmd == 0 || cmd == 3))) {
            payload = aes(Cipher.DECRYPT_MODE, random, encrypted);
            underRandom = plausible(payload);
        }
        if (!underRandom) {
            payload = aes(Cipher.DECRYPT_MODE, DEFAULT_RANDOM, encrypted);
        }
        int tag = payload[0];
        byte[] value = Arrays.copyOfRange(payload, 2, 2 + (payload[1] & 0xFF));
        received.add(new Received(msgId, cmd, tag, value, underRandom));
        if (cmd == 4) {
            return; // the app's answer to a key sync frame
        }

        int status;
        if (((frame[1] & 0xFF) | (frame[2] & 0xFF) << 8) != frame.length - 5) {
            status = 17;
        } else if (crc(frame, frame.length - 2) != ((frame[frame.length - 2] & 0xFF) | (frame[frame.length - 1] & 0xFF) << 8)) {
            status = 18;
        } else if (statuses.containsKey(cmd)) {
            status = statuses.get(cmd);
        } else {
            status = check(cmd, tag, value);
        }
        if (status < 0) {
            return;
        }
        if (cmd == 0 && status == 0) {
            byte[] drawn = new byte[6];
            new SecureRandom().nextBytes(drawn);
            byte[] answer = new byte[8];
            answer[0] = 1;
            answer[1] = 6;
            System.arraycopy(drawn, 0, answer, 2, 6);
            send(2, 0, answer, false);
            random = drawn;
        } else if (cmd == 6 && status == 0 && offlineKeys != null) {
            byte[] keys = hex(String.join("", offlineKeys));
            offlineKeys = null;
            byte[] answer = new byte[keys.length + 2];
            answer[0] = 2;
            answer[1] = (byte) keys.length;
            System.arraycopy(keys, 0, answer, 2, keys.length);
            send(2, 6, answer, underRandom);
        } else {
            send(2, cmd, new byte[]{(byte) (status == 0 ? 1 : 0), 1, (byte) status}, underRandom);
        }
    }

    private int check(int cmd, int tag, byte[] value) {
        if (cmd == 1) {
            if (tag == 1 && !vin.equals(new String(value, 21, 17))) {
                return 24;
            }
            if (!pin.equalsIgnoreCase(text(value, 0, 4, "%02x"))) {
                return 23;
            }
            if (!safeCode.equals(text(value, 15, 21, "%d"))) {
                return 25;
            }
        } else if (cmd == 2 && !guestKeys.contains(text(value, 0, 6, "%02x"))) {
            return 19;
        }
        return 0;
    }

    private synchronized void send(int msgId, int cmd, byte[] payload, boolean underRandom) {
        byte[] key = random != null && underRandom && !(msgId == 2 && (cmd == 0 || cmd == 3)) ? random : DEFAULT_RANDOM;
        byte[] encrypted = aes(Cipher.ENCRYPT_MODE, key, Arrays.copyOf(payload, (payload.length + 15) / 16 * 16));
        byte[] frame = new byte[encrypted.length + 9];
        frame[0] = 0x5A;
        frame[1] = (byte) (encrypted.length + 4);
        frame[2] = (byte) ((encrypted.length + 4) >> 8);
        frame[3] = 0x10;
        frame[5] = (byte) msgId;
        frame[6] = (byte) cmd;
        System.arraycopy(encrypted, 0, frame, 7, encrypted.length);
        int crc = crc(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        notify.setValue(frame);
        // This notifies the app whether or not it has written the CCCD, unlike a real GATT server,
        // which sends notifications only after the client enables them in that descriptor.
        app.onCharacteristicChanged(gatt, notify);
    }

    /** A payload decrypted with the right key has its length in range and zero padding. */
    private static boolean plausible(byte[] payload) {
        int end = (payload[1] & 0xFF) + 2;
        if (end > payload.length || payload.length - end >= 16) {
            return false;
        }
        for (int i = end; i < payload.length; i++) {
            if (payload[i] != 0) {
                return false;
            }
        }
        return true;
    }

    private static byte[] aes(int mode, byte[] random, byte[] data) {
        byte[] key = new byte[16];
        for (int i = 0; i < 10; i++) {
            key[i] = (byte) (9 - i);
        }
        System.arraycopy(random, 0, key, 10, 6);
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String text(byte[] bytes, int from, int to, String format) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i < to; i++) {
            text.append(String.format(format, bytes[i]));
        }
        return text.toString();
    }

    /** Passes the app's gatt callbacks through and reads each frame the app writes. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue();
            app.onCharacteristicWrite(gatt, characteristic, status);
            receive(frame);
        }
    }
}
