/*
 * Turns one sensor and an on/off status into a control command. The switch in fillValue writes
 * into the eight-byte array that CommandRequest.Payload then sends. Each request builds a new
 * Payload, so every byte the switch does not touch stays zero.
 */
package com.selnonor.ble.protocol.send;

import com.selnonor.ble.car.CarSensor;
import com.selnonor.ble.car.SensorStatus;

class ControlCommand extends CommandRequest {
    ControlCommand(CarSensor sensor, SensorStatus status) {
        super(new Payload(sensor, status));
    }

    static class Payload extends CommandRequest.Payload {
        static final byte AIR_CONDITIONER_OFF = 1;
        static final byte AIR_CONDITIONER_ON = 2;
        static final byte RKE_COMMAND_LOCK = 2;
        static final byte RKE_COMMAND_RESERVED = 3;
        static final byte RKE_COMMAND_UNLOCK = 1;
        static final byte RKE_COMMAND_TRUNK_LOCK_OR_UNLOCK = 4;
        static final byte RKE_COMMAND_SEARCHING_CAR = 5;
        static final byte RKE_COMMAND_RKE_WINDOW_UP = 6;
        static final byte RKE_COMMAND_RKE_WINDOW_DOWN = 7;
        private static final byte TAG = 0x03;
        private static final byte ENGINE_ON = 0x10;
        private static final byte ENGINE_OFF = 0x01;
        private static final byte SUNROOF_ON = (byte) 0x80;
        private static final byte SUNROOF_OFF = 0x02;
        private static final byte LIGHT_ON = 0x08;
        private static final byte LIGHT_OFF = 0x04;
        private CarSensor sensor;
        private SensorStatus status;

        Payload(CarSensor sensor, SensorStatus status) {
            this.sensor = sensor;
            this.status = status;
        }

        @Override
        public byte getTag() {
            return TAG;
        }

        /**
         * Only one or two bytes are set per sensor, and the byte index depends on the sensor.
         * ENGINE, LOCK, TRUNK, CAR_SEARCHING, WINDOW and SUNROOF-off use byte 0. AIR_CONDITIONER
         * and LIGHT use byte 1. SUNROOF-on uses byte 3.
         */
        @Override
        void fillValue(byte[] value) {
            switch (sensor) {
                case ENGINE:
                    value[0] = status.isOn() ? ENGINE_ON : ENGINE_OFF;
                    break;

                case SUNROOF:
                    // Turning the sunroof on and off writes different bytes: on puts 0x80 into
                    // byte 3, while off puts 0x02 into byte 0.
                    if (status.isOn()) {
                        value[3] = SUNROOF_ON;
                    } else {
                        value[0] = SUNROOF_OFF;
                    }
                    break;

                case LOCK:
                    byte key;
                    // An on status means unlock here, so on sends code 1 and off sends code 2.
                    if (status.isOn()) {
                        key = RKE_COMMAND_UNLOCK;
                    } else {
                        key = RKE_COMMAND_LOCK;
                    }
                    // The shift puts the key code in the top three bits of the byte. Unlock
                    // becomes 1 << 5 = 0x20 and lock becomes 2 << 5 = 0x40; the compound
                    // assignment narrows the result back to byte.
                    key <<= 5;
                    value[0] = key;
                    break;

                case TRUNK:
                    // 4 << 5 = 128 does not fit a signed byte, so the cast stores 0x80 (-128). The
                    // same command is sent whatever the status.
                    value[0] = (byte) (RKE_COMMAND_TRUNK_LOCK_OR_UNLOCK << 5);
                    break;

                case CAR_SEARCHING:
                    value[0] = (byte) (RKE_COMMAND_SEARCHING_CAR << 5);
                    break;

                case WINDOW:
                    byte windowKey;
                    // An on status lowers the window (code 7) and off raises it (code 6). After
                    // the shift, down is 7 << 5 = 0xE0 and up is 0xC0.
                    if (status.isOn()) {
                        windowKey = RKE_COMMAND_RKE_WINDOW_DOWN;
                    } else {
                        windowKey = RKE_COMMAND_RKE_WINDOW_UP;
                    }
                    windowKey <<= 5;
                    value[0] = windowKey;
                    break;

                case AIR_CONDITIONER:
                    value[1] = status.isOn() ? AIR_CONDITIONER_ON : AIR_CONDITIONER_OFF;
                    break;

                case LIGHT:
                    value[1] = status.isOn() ? LIGHT_ON : LIGHT_OFF;
                    break;
                // Any sensor not listed leaves all eight bytes zero, and the command is still
                // sent.
                default:
                    break;
            }
        }
    }
}
