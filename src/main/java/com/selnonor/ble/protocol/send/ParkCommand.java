/*
 * Drives the parking session through a single shared payload and a single shared request. Each
 * static method changes fields of the ParkPayload singleton and returns the same Request object,
 * so the state persists across calls and each call only edits part of it. When the request is
 * written, fillValue packs the current fields into bytes 0 to 2, flips the heartbeat bit and
 * recomputes the battery failure bits. enterParkingModule resets every field. Since every method
 * returns the same object, a request that a caller holds will reflect any later change.
 */
package com.selnonor.ble.protocol.send;

import com.selnonor.ble.BatteryUpdater;
import com.selnonor.ble.car.ParkOutDirection;

import java.util.HashMap;
import java.util.Map;

public class ParkCommand extends CommandRequest {

    /**
     * Static initializers run in order, so the singleton exists before the shared request at the
     * next line wraps it.
     */
    static ParkPayload parkPayload = ParkPayload.getInstance();

    static Request request = new ParkCommand(parkPayload);
    private static Map<ParkOutDirection, Byte> parkOutDirectionMap;
    static {
        parkOutDirectionMap = new HashMap<>();
        parkOutDirectionMap.put(ParkOutDirection.CROSS_LEFT, ParkPayload.PARK_OUT_DIRECTION_CROSS_LEFT);
        parkOutDirectionMap.put(ParkOutDirection.PARALLEL_LEFT, ParkPayload.PARK_OUT_DIRECTION_PARALLEL_LEFT);
        parkOutDirectionMap.put(ParkOutDirection.FRONT, ParkPayload.PARK_OUT_DIRECTION_FRONT);
        parkOutDirectionMap.put(ParkOutDirection.CROSS_RIGHT, ParkPayload.PARK_OUT_DIRECTION_CROSS_RIGHT);
        parkOutDirectionMap.put(ParkOutDirection.PARALLEL_RIGHT, ParkPayload.PARK_OUT_DIRECTION_PARALLEL_RIGHT);
        parkOutDirectionMap.put(ParkOutDirection.REAR, ParkPayload.PARK_OUT_DIRECTION_REAR);
    }

    private ParkCommand(Payload payload) {
        super(payload);
    }

    /**
     * Returns 0x07, the id inherited from CommandRequest, which ControlCommand also uses.
     */
    static int getId() {
        return CommandRequest.CMD_ID;
    }

    /**
     * Restores all seven fields to their idle values: not pressed, heartbeat 0, inactive,
     * foreground, no failure and no park-out direction. It returns nothing; RequestFactory sends
     * the switcher request after calling it.
     */
    static void enterParkingModule() {
        parkPayload.rpaCancel = ParkPayload.RPA_CANCEL_NOT_PRESSED;
        parkPayload.rpaConfirm = ParkPayload.RPA_CONFIRM_NOT_PRESSED;
        parkPayload.heartbeat = ParkPayload.HEARTBEAT_0;
        parkPayload.statusValue = ParkPayload.CLIENT_STATUS_INACTIVE;
        parkPayload.available = ParkPayload.AVAILABLE_FOREGROUND;
        parkPayload.clientFailure = ParkPayload.CLIENT_FAILURE_NONE;
        parkPayload.parkingOutDirection = ParkPayload.PARK_OUT_DIRECTION_NONE;
    }

    static Request goForeground() {
        parkPayload.available = ParkPayload.AVAILABLE_FOREGROUND;
        return request;
    }

    static Request goBackground() {
        parkPayload.available = ParkPayload.UNAVAILABLE_BACKGROUND;
        return request;
    }

    static Request heartbeat() {
        return request;
    }

    static Request resumeParking() {
        //继续/开始泊车
        parkPayload.rpaConfirm = ParkPayload.RPA_CONFIRM_PRESSED;
        parkPayload.rpaCancel = ParkPayload.RPA_CANCEL_NOT_PRESSED;
        return request;
    }

    /**
     * Only confirm is cleared; a cancel set earlier by stopParking stays set until resumeParking
     * or enterParkingModule clears it.
     */
    static Request pauseParking() {
        //暂停泊车
        parkPayload.rpaConfirm = ParkPayload.RPA_CONFIRM_NOT_PRESSED;
        return request;
    }

    /**
     * Besides pressing cancel, this also marks the client as unavailable, the same as
     * goBackground.
     */
    static Request stopParking() {
        //取消泊车
        parkPayload.rpaCancel = ParkPayload.RPA_CANCEL_PRESSED;
        parkPayload.rpaConfirm = ParkPayload.RPA_CONFIRM_NOT_PRESSED;
        parkPayload.available = ParkPayload.UNAVAILABLE_BACKGROUND;
        return request;
    }

    /*************************client state begin**************************/
    static Request parkingReady() {
        parkPayload.statusValue = ParkPayload.CLIENT_STATUS_READY;
        return request;
    }

    /**
     * 回到初始状态。
     */
    static Request parkingInactive() {
        parkPayload.statusValue = ParkPayload.CLIENT_STATUS_INACTIVE;
        return request;
    }

    static Request parkingActive() {
        parkPayload.statusValue = ParkPayload.CLIENT_STATUS_ACTIVE;
        return request;
    }
    /*************************client state end**************************/

    public static Request chooseParkOutDirection(ParkOutDirection parkOutDirection) {
        // HashMap.get returns null for a direction that is missing from the map or for a null
        // argument, and unboxing that null into the byte field throws NullPointerException.
        parkPayload.parkingOutDirection = parkOutDirectionMap.get(parkOutDirection);
        return request;
    }

    static class ParkPayload extends Payload {
        private static final byte TAG = 0x01;

        private static final byte AVAILABLE_FOREGROUND = (byte) 0x01;
        private static final byte UNAVAILABLE_BACKGROUND = (byte) 0x00;

        private static final byte CLIENT_FAILURE_NONE = (byte) 0x00; //正常状态（默认）

        /**
         * 电池电量低（小于7%）
         */
        private static final byte CLIENT_FAILURE_LOW_BATT_2 = (byte) 0xA0;
        /**
         * 电池电量低（7~10%）
         */
        private static final byte CLIENT_FAILURE_LOW_BATT_1 = (byte) 0x60;

        private static final byte RPA_CANCEL_PRESSED = 0x04; //取消泊车
        private static final byte RPA_CANCEL_NOT_PRESSED = 0x00;
        private static final byte RPA_CONFIRM_PRESSED = 0x08; //继续/开始泊车
        private static final byte RPA_CONFIRM_NOT_PRESSED = 0x00;
        private static final byte HEARTBEAT_1 = (byte) 0x80; //最高位
        private static final byte HEARTBEAT_0 = (byte) 0x00;

        private static final byte CLIENT_STATUS_READY = (byte) 0x40;

        /**
         * 设置客户端为初始状态
         */
        private static final byte CLIENT_STATUS_INACTIVE = (byte) 0x00;

        private static final byte CLIENT_STATUS_ACTIVE = (byte) 0x80;

        static final byte PARK_OUT_DIRECTION_NONE = 0x00;
        static final byte PARK_OUT_DIRECTION_CROSS_LEFT = 0x10;
        static final byte PARK_OUT_DIRECTION_PARALLEL_LEFT = 0x20;
        static final byte PARK_OUT_DIRECTION_FRONT = 0x30;
        static final byte PARK_OUT_DIRECTION_CROSS_RIGHT = 0x40;
        static final byte PARK_OUT_DIRECTION_PARALLEL_RIGHT = 0x50;
        static final byte PARK_OUT_DIRECTION_REAR = 0x60;

        /**
         * These fields are OR-ed into single bytes in fillValue, so their bit values must not
         * overlap within the same output byte.
         */
        private byte available;// 0x01：GAPP可用
        private byte clientFailure;// 客户端故障
        private byte rpaCancel;// RPA CANCEL
        private byte rpaConfirm;// RPA CONFIRM
        private byte heartbeat;// 心跳
        private byte statusValue;// 客户端状态

        private byte parkingOutDirection;// 退库方向

        private ParkPayload() {
        }

        private static ParkPayload getInstance(){
            return InstanceHolder.INSTANCE;
        }

        @Override
        public byte getTag() {
            return TAG;
        }

        @Override
        void fillValue(byte[] value) {

            //每次下发时翻转心跳位
            heartbeat = heartbeat == HEARTBEAT_0 ? HEARTBEAT_1 : HEARTBEAT_0;

            // For example, with confirm pressed (0x08), heartbeat 0x80 and the front direction
            // (0x30), byte 0 becomes 0xB8.
            value[0] = (byte) (rpaCancel | rpaConfirm | heartbeat | parkingOutDirection);

            byte clientFailureTmp = CLIENT_FAILURE_NONE;
            int batt = BatteryUpdater.getInstance().getBatteryLevel();
            // Battery below 7 gives 0xA0, and 7 to 10 inclusive gives 0x60. For example, a level
            // of 7 yields 0x60 and a level of 11 yields no failure bits.
            if (batt < 7) {
                clientFailureTmp = CLIENT_FAILURE_LOW_BATT_2;
            } else if (batt <= 10) {
                clientFailureTmp = CLIENT_FAILURE_LOW_BATT_1;
            }
            clientFailure = clientFailureTmp;

            // In the foreground (0x01) at a level of 9, byte 1 becomes 0x61.
            value[1] = (byte) (available | clientFailure);

            value[2] = statusValue;
        }

        /**
         * The holder class is only initialized on the first getInstance call, and JVM class
         * initialization creates exactly one instance.
         */
        private static final class InstanceHolder {
            private static final ParkPayload INSTANCE = new ParkPayload();
        }
    }
}
