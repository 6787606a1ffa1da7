/*
 * Gives callers one entry point for building every request type. Most methods create a new request
 * on each call. The parking methods instead edit and return the single shared ParkCommand request,
 * and enterParkingModule resets that shared state before returning a new switcher request.
 */
package com.selnonor.ble.protocol.send;

import com.selnonor.ble.car.CarSensor;
import com.selnonor.ble.car.ParkOutDirection;
import com.selnonor.ble.car.SensorStatus;
import com.selnonor.ble.key.BleKey;

import java.util.List;

public class RequestFactory {
    private RequestFactory() {
    }

    public static Request requestRandom() {
        return new RandomRequest();
    }

    public static Request syncDateTime() {
        return new SyncDateTimeRequest();
    }

    public static Request phoneModel(String model) {
        return new PhoneModelRequest(model);
    }

    public static Request renameBle(String name) {
        return new RenameBleRequest(name);
    }

    public static Request ownerBindKey(String pin, String phoneNum, String vin, String securityCode) {
        return OwnerAuthRequest.ownerBindKey(pin, phoneNum, vin, securityCode);
    }

    public static Request ownerLogin(String pin, String phoneNum, String securityCode) {
        return OwnerAuthRequest.ownerLogin(pin, phoneNum, securityCode);
    }

    public static Request guestLogin(String key, String phoneNum, String startTime, String endTime) {
        return new GuestBindKeyRequest(key, phoneNum, startTime, endTime);
    }

    /**
     * This returns null for an owner key, so callers must handle null. Otherwise it builds the
     * same request as guestLogin from the key's fields.
     */
    public static Request userBindKey(BleKey key) {
        return key.isOwner() ? null :
                new GuestBindKeyRequest(key.getKey(), key.getPhoneNum(), key.getStartTime(),
                        key.getEndTime());
    }

    /**
     * 申请注销车主 key
     */
    public static Request unregisterOwnerKey(){
        // The cast picks the String constructor; a bare null would match both the String and the
        // List overloads and fail to compile.
        return new UnregisterKeyRequest((String) null);
    }

    /**
     * 申请注销客人 key
     */
    public static Request unregisterGuestKey(String key){
        return new UnregisterKeyRequest(key);
    }

    public static Request unregisterMultipleGuestKey(List<String> keyList) {
        return new UnregisterKeyRequest(keyList);
    }

    public static Request generateOnlineKey(String key) {
        return new OnlineKeyRequest(key);
    }

    public static Request getControlRequest(CarSensor sensor, SensorStatus status) {
        return new ControlCommand(sensor, status);
    }

    /**
     * This is true only for sync-time and random requests and their subclasses; for every other
     * request it is false.
     */
    public static boolean shouldUseDefaultRandomCode(Request request) {
        return request instanceof SyncDateTimeRequest || request instanceof RandomRequest;
    }

    /**
     * 选择退库方向
     */
    public static Request chooseParkOutDirection(ParkOutDirection parkOutDirection) {
        // This mutates and returns the shared park request instead of creating a new one.
        return ParkCommand.chooseParkOutDirection(parkOutDirection);
    }

    /**********************************泊车CMD**********************************/

    public static int getEnterOrExitParkingModuleCommandId() {
        return ParkSwitcherRequest.CMD_ID;
    }

    /**
     * The shared park state must be reset first, so that later park requests start from idle
     * values.
     */
    public static Request enterParkingModule() {
        ParkCommand.enterParkingModule();
        return new ParkSwitcherRequest(true);
    }

    /**
     * Unlike entering, exiting leaves the shared park state as it is.
     */
    public static Request exitParkingModule() {
        return new ParkSwitcherRequest(false);
    }

    public static int getParkStatusCommandId() {
        // This gives 0x07, the same id that control commands use.
        return ParkCommand.getId();
    }

    /**
     * 继续/开始泊车
     */
    public static Request resumeParking() {
        // This and the methods below return the same shared object, so each call changes what any
        // previously returned park request will send.
        return ParkCommand.resumeParking();
    }

    /**
     * 暂停泊车
     */
    public static Request pauseParking() {
        return ParkCommand.pauseParking();
    }

    public static Request stopParking() {
        return ParkCommand.stopParking();
    }

    public static Request parkingReady() {
        return ParkCommand.parkingReady();
    }

    public static Request parkingInactive() {
        return ParkCommand.parkingInactive();
    }

    public static Request parkingActive() {
        return ParkCommand.parkingActive();
    }

    /**
     * No field is changed here; the heartbeat bit still flips when the request is written.
     */
    public static Request parkingHeartbeat() {
        return ParkCommand.heartbeat();
    }

    public static Request parkingGoForeground() {
        return ParkCommand.goForeground();
    }

    public static Request parkingGoBackground() {
        return ParkCommand.goBackground();
    }
}
