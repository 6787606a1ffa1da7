package com.ixreno.target;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for a PHY6202 target, since there is no BLE device under Robolectric. It accepts
 * connectGatt through ShadowBluetoothDevice's interceptor and offers service 5833ff01 (cmd ff02,
 * notify ff03 with its 0x2902 descriptor, data ff04), answering from what it reads in each packet,
 * as notifications on ff03 once the app has enabled them:
 * - app mode (cmd only): 01 02 reboots it into OTA mode at the address with its last byte plus one;
 * - OTA mode: 01 count 00 is answered 00 81, a 16-byte partition header 00 84; data packets go into
 *   the partition, 00 87 after each sixteen, and when the header's size is in and its CRC-16/ARC
 *   matches, 00 85, or 00 83 after the last partition (00 01 if not); 04 reboots it (the link
 *   drops). A packet past the end of its flash aborts the partition with 00 02. Both error codes
 *   are this stand-in's own.
 * An acknowledged write is answered before it completes (after it, with answerAfterWrite), a write
 * without response after. All runs on the main looper.
 */
public class Phy6202StandIn {
    private static final UUID SERVICE = UUID.fromString("5833ff01-9b8b-5191-6142-22a4536ef123");
    private static final UUID CMD = UUID.fromString("5833ff02-9b8b-5191-6142-22a4536ef123");
    private static final UUID NOTIFY = UUID.fromString("5833ff03-9b8b-5191-6142-22a4536ef123");
    private static final UUID DATA = UUID.fromString("5833ff04-9b8b-5191-6142-22a4536ef123");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Each command written and each answer, as hex. */
    public final List<String> log = new ArrayList<>();
    /** Data packets received. */
    public int packets;
    public boolean notifying;
    /** Answers acknowledged writes after they complete too. */
    public boolean answerAfterWrite;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int flashSize;
    private String address;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private int partitions, index, flashAddr, size, crc, partitionPackets;
    private ByteArrayOutputStream received;

    public Phy6202StandIn(String address, boolean otaMode, int flashSize) {
        this.flashSize = flashSize;
        start(address, otaMode);
    }

    private void start(String address, boolean otaMode) {
        this.address = address;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CMD, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = null;
        if (otaMode) {
            notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            service.addCharacteristic(new BluetoothGattCharacteristic(DATA,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))
                .setGattConnectionInterceptor(g -> handler.post(() -> accept(g, service)));
    }

    private void accept(BluetoothGatt g, BluetoothGattService service) {
        gatt = g;
        ShadowBluetoothGatt shadow = shadowOf(g);
        app = shadow.getGattCallback();
        shadow.addDiscoverableService(service);
        if (notify != null) {
            shadow.allowCharacteristicNotification(notify);
        }
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
                notifying = Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, d.getValue());
                handler.post(() -> app.onDescriptorWrite(gatt, d, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue().clone();
                boolean answerFirst = !answerAfterWrite && c.getWriteType() != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                handler.post(() -> {
                    if (answerFirst) {
                        receive(c.getUuid(), value);
                    }
                    app.onCharacteristicWrite(gatt, c, status);
                    if (!answerFirst) {
                        receive(c.getUuid(), value);
                    }
                });
            }
        });
        shadow.notifyConnection(address);
    }

    private void receive(UUID uuid, byte[] v) {
        if (uuid.equals(DATA)) {
            data(v);
            return;
        }
        log.add(hex(v));
        if (notify == null && Arrays.equals(v, new byte[]{0x01, 0x02})) {
            handler.post(() -> {
                shadowOf(gatt).notifyDisconnection(address);
                start(address.substring(0, 15)
                        + String.format("%02X", Integer.parseInt(address.substring(15), 16) + 1 & 0xFF), true);
                advertise();
            });
        } else if (v.length == 3 && v[0] == 0x01) {
            partitions = v[1];
            answer(0x81);
        } else if (v.length == 16 && v[0] == 0x02) {
            index = v[1];
            flashAddr = le(v, 2, 4);
            size = le(v, 10, 4);
            crc = le(v, 14, 2);
            received = new ByteArrayOutputStream();
            partitionPackets = 0;
            answer(0x84);
        } else if (Arrays.equals(v, new byte[]{0x04})) {
            handler.post(() -> shadowOf(gatt).notifyDisconnection(address));
        }
    }

    private void data(byte[] v) {
        packets++;
        if (received == null) {
            return;
        }
        if (flashAddr + received.size() + v.length > flashSize) {
            received = null;
            answer(0x02);
            return;
        }
        received.write(v, 0, v.length);
        partitionPackets++;
        if (received.size() >= size) {
            byte[] image = received.toByteArray();
            received = null;
            answer(image.length == size && crc16Arc(image) == crc ? (index == partitions - 1 ? 0x83 : 0x85) : 0x01);
        } else if (partitionPackets % 16 == 0) {
            answer(0x87);
        }
    }

    private void answer(int code) {
        byte[] v = {0x00, (byte) code};
        log.add(hex(v));
        if (notifying) {
            notify.setValue(v);
            app.onCharacteristicChanged(gatt, notify);
        }
    }

    private void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address),
                ScanRecord.parseFromBytes(new byte[]{0x02, 0x01, 0x06}), -50, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private static int le(byte[] b, int from, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = v << 8 | b[from + i] & 0xFF;
        }
        return v;
    }

    private static int crc16Arc(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    private static String hex(byte[] v) {
        StringBuilder sb = new StringBuilder();
        for (byte b : v) {
            sb.append(sb.length() > 0 ? " " : "").append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
