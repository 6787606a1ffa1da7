/*
 * Holds on/off states for car sensors. decode builds an instance from one status frame,
 * defaultStatus builds a starting state, and update merges new states into a held one. A
 * long-lived instance can be seeded by defaultStatus and then given each decoded notification
 * through update, which merges the new values only when they change the held state. The held key
 * state decides whether an air-conditioner-on signal is accepted.
 */
package com.selnonor.ble.protocol.receive;

import android.util.Log;

import com.selnonor.ble.car.CarSensor;
import com.selnonor.ble.car.SensorStatus;

import java.io.EOFException;
import java.util.HashMap;
import java.util.Map;

import okio.Buffer;

public class SensorStatusNotification extends Notification {

    /**
     * The map holds only the sensors a frame reported.
     */
    private Map<CarSensor, SensorStatus> sensorStatusMap = new HashMap<CarSensor, SensorStatus>();

    private SensorStatusNotification() {
    }

    public Map<CarSensor, SensorStatus> getSensorStatusMap() {
        return sensorStatusMap;
    }

    private void addSensorStatus(CarSensor sensor, SensorStatus status) {
        sensorStatusMap.put(sensor, status);
    }

    /**
     * 更新当前状态
     * @param ss 新收到的状态
     * @return true 表示当前状态发生变化，更新成功
     *         false 表示与当前状态一致
     */
    public boolean update(SensorStatusNotification ss) {
        // Exactly one of three checks sets isUpdated, chosen by what ss contains: the air
        // conditioner first, then a changed key, otherwise every entry.
        boolean isUpdated = false;
        Map<CarSensor, SensorStatus> smap = ss.sensorStatusMap;
        if (smap.containsKey(CarSensor.AIR_CONDITIONER)) {
            // 空调状态需要特殊处理
            SensorStatus newValue = smap.get(CarSensor.AIR_CONDITIONER);
            if (newValue.isOn()) {
                SensorStatus keyStatus = sensorStatusMap.get(CarSensor.CAR_KEY);
                // An unknown key state (null) is not treated as off, so in that case the
                // air-conditioner signal is accepted.
                boolean isKeyOFF = (keyStatus != null && !keyStatus.isOn());
                // An on signal while the key is off is ignored; isUpdated stays false, so nothing
                // from ss is merged.
                if (isKeyOFF) {
                    Log.d("", "update: OFF挡接收到空调打开信号");
                } else {
                    isUpdated = newValue != sensorStatusMap.get(CarSensor.AIR_CONDITIONER);
                }
            } else {
                isUpdated = newValue != sensorStatusMap.get(CarSensor.AIR_CONDITIONER);
            }
        } else {
            SensorStatus keyStatus = smap.get(CarSensor.CAR_KEY);
            // A key change alone marks an update. Other entries in ss are not compared here, but
            // they are still merged below.
            if (keyStatus != null && keyStatus != sensorStatusMap.get(CarSensor.CAR_KEY)) {
                // 钥匙变更，相当于只能判断启停状态
                isUpdated = true;
                // Turning the key off forces the held air conditioner to OFF. The putAll below
                // does not overwrite this, because ss has no air-conditioner entry in this branch.
                if (!keyStatus.isOn()) {
                    // 钥匙关掉 相当于关闭空调
                    sensorStatusMap.put(CarSensor.AIR_CONDITIONER, SensorStatus.OFF);
                }
            } else {
                // 其他状态更新
                for (Map.Entry<CarSensor, SensorStatus> entry : smap.entrySet()) {
                    // States are compared by reference. A sensor missing from the held map gives
                    // null, so it counts as changed.
                    boolean isEqual = sensorStatusMap.get(entry.getKey()) == entry.getValue();
                    if (!isEqual) {
                        isUpdated = true;
                        break;
                    }
                }
            }
        }

        if (isUpdated) {
            // 执行更新
            sensorStatusMap.putAll(smap);
            return true;
        }

        return false;
    }

    /**
     * Every sensor starts OFF except the key, which is ON so that the first air-conditioner-on
     * signal is not discarded by update.
     */
    public static SensorStatusNotification defaultStatus() {
        SensorStatusNotification sensorStatusNotification = new SensorStatusNotification();
        sensorStatusNotification.addSensorStatus(CarSensor.LOCK, SensorStatus.OFF);
        sensorStatusNotification.addSensorStatus(CarSensor.LIGHT, SensorStatus.OFF);
        sensorStatusNotification.addSensorStatus(CarSensor.WINDOW, SensorStatus.OFF);
        sensorStatusNotification.addSensorStatus(CarSensor.TRUNK, SensorStatus.OFF);
        sensorStatusNotification.addSensorStatus(CarSensor.ENGINE, SensorStatus.OFF);
        sensorStatusNotification.addSensorStatus(CarSensor.AIR_CONDITIONER, SensorStatus.OFF);
        sensorStatusNotification.addSensorStatus(CarSensor.SUNROOF, SensorStatus.OFF);
        sensorStatusNotification.addSensorStatus(CarSensor.CAR_SEARCHING, SensorStatus.OFF);
        // 钥匙设置为打开！
        sensorStatusNotification.addSensorStatus(CarSensor.CAR_KEY, SensorStatus.ON);

        return sensorStatusNotification;
    }

    public static Notification decode(byte statusType, Buffer buffer) throws EOFException {
        SensorStatusNotification notification = null;

        // Each status type reads its own fixed byte layout, and any other type returns null. For
        // type 2, bit 2 of the first byte is the air conditioner: for example, 0x05 & 4 = 4, which
        // shifts to 1 and gives ON.
        if (statusType == 2) {
            byte data = buffer.readByte();
            int airConditionerBit = (data & 4) >>> 2;
            SensorStatus value = airConditionerBit == 1 ? SensorStatus.ON : SensorStatus.OFF;
            notification = new SensorStatusNotification();
            notification.addSensorStatus(CarSensor.AIR_CONDITIONER, value);
        } else if (statusType == 5) {
            buffer.skip(1);
            byte data = buffer.readByte();
            // 天窗排气运行或者故障
            data = (byte) (data & 3);
            // Only the low-two-bit value 1 means OFF; 0, 2 and 3 all map to ON.
            SensorStatus value = data == 1 ? SensorStatus.OFF : SensorStatus.ON;
            notification = new SensorStatusNotification();
            notification.addSensorStatus(CarSensor.SUNROOF, value);
        } else if (statusType == 6) {
            // Type 6 reads eight bytes in order: lock, trunk, a skipped byte, light, a skipped
            // byte, key, then two window bytes.
            notification = new SensorStatusNotification();
            // check lock status
            byte data = buffer.readByte();
            data = (byte) (data & 0xF);
            // The lock reads OFF only when all four low bits are set: for example, 0x3F gives 0xF
            // and OFF, while 0x0E gives ON.
            SensorStatus value = (data == 0xF) ? SensorStatus.OFF : SensorStatus.ON;
            notification.addSensorStatus(CarSensor.LOCK, value);

            // check trunk open or close status
            data = buffer.readByte();
            data = (byte)((data & 0x10) >>> 4);
            // The trunk is inverted from its bit: bit 4 clear means ON.
            if (data == 0) {
                value = SensorStatus.ON;
            } else {
                value = SensorStatus.OFF;
            }

            notification.addSensorStatus(CarSensor.TRUNK, value);

            // skip 1 byte
            buffer.skip(1);

            // check car light status, 关闭：0    打开：1
            data = buffer.readByte();
            data = (byte)((data & 0x04) >>> 2);
            if (data == 0) {
                value = SensorStatus.OFF;
            } else {
                value = SensorStatus.ON;
            }
            notification.addSensorStatus(CarSensor.LIGHT, value);

            // skip 1 byte
            buffer.skip(1);

            // check key status 0x00: 未检测到钥匙，0x01:ACC,0x02:ON,0x03:START
            data = (byte)(buffer.readByte() & 0x07);
            // Any nonzero key value (1 to 7 after masking) counts as ON.
            if (data == 0) {
                value = SensorStatus.OFF;
            } else {
                value = SensorStatus.ON;
            }
            notification.addSensorStatus(CarSensor.CAR_KEY, value);

            // check牵引杆状态, 左右车窗状态
            data = buffer.readByte();
            byte data2 = buffer.readByte();
            // If either byte is nonzero, WINDOW is ON.
            if (data == 0x00 && data2 == 0) {
                // 都是 0x00 正常关闭
                value = SensorStatus.OFF;
            } else {
                value = SensorStatus.ON;
            }
            notification.addSensorStatus(CarSensor.WINDOW, value);
        } else if (statusType == 9) {
            // Type 9 skips five bytes, and the engine is ON only if the sixth byte is 0x06.
            buffer.skip(5);
            byte data = buffer.readByte();

            SensorStatus value = data == 0x06 ? SensorStatus.ON : SensorStatus.OFF;
            notification = new SensorStatusNotification();
            notification.addSensorStatus(CarSensor.ENGINE, value);
        }

        return notification;
    }
}
