/*
 * Runs a parking-assist session over BLE. Requests to enter or exit the parking module, choose a
 * park-out direction, pause, resume, or report client status go through the packet processor, each
 * built and encrypted at send time. A 150 ms heartbeat runs alongside them. Incoming notifications
 * update one live ParkingStatus, and each change reaches the Subscriber as an old clone plus the
 * live object. isInParkingModule is set by enter and cleared by exit, and it decides whether
 * onResume and onPause send anything.
 */
package com.selnonor.ble.car;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.selnonor.ble.BleConnectionException;
import com.selnonor.ble.protocol.PacketProcessor;
import com.selnonor.ble.protocol.receive.DistanceNotification;
import com.selnonor.ble.protocol.receive.Notification;
import com.selnonor.ble.protocol.receive.RPAModeNotification;
import com.selnonor.ble.protocol.receive.RPAStatusNotification;
import com.selnonor.ble.protocol.receive.RPAValidateNotification;
import com.selnonor.ble.protocol.send.Request;
import com.selnonor.ble.protocol.send.RequestFactory;
import com.selnonor.ble.protocol.send.StatusRequest;
import com.selnonor.util.Log;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.Functions;

import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.NotThreadSafe;

public class ParkingController {
    private static final String TAG = "ParkingController";

    @NotThreadSafe
    public static class ParkingStatus implements Cloneable {
        private volatile boolean isInParkingModule;
        private ParkingServiceStatus serviceStatus = ParkingServiceStatus.NONE;
        /**
         * Starts empty and is only overwritten when an RPAStatusNotification changes one of the
         * compared status fields.
         */
        private String pausedOrFailureReason = "";
        private boolean isServiceRequestSelectDir;
        private boolean isServiceRequestParking;
        private boolean isRemoteParkingMode;


        public ParkingServiceStatus getServiceStatus() {
            return serviceStatus;
        }

        public String getPausedOrFailureReason() {
            return pausedOrFailureReason;
        }

        public boolean isServiceRequestSelectDir() {
            return isServiceRequestSelectDir;
        }

        public boolean isServiceRequestParking() {
            return isServiceRequestParking;
        }

        public boolean isRemoteParkingMode() {
            return isRemoteParkingMode;
        }

        @Override
        public String toString() {
            return "{" +
                    "isInParkingModule=" + isInParkingModule +
                    ", serviceStatus=" + serviceStatus +
                    ", pausedOrFailureReason='" + pausedOrFailureReason + '\'' +
                    ", isServiceRequestSelectDir=" + isServiceRequestSelectDir +
                    ", isServiceRequestParking=" + isServiceRequestParking +
                    ", isRemoteParkingMode=" + isRemoteParkingMode +
                    '}';
        }

        @Override
        protected ParkingStatus clone() {
            ParkingStatus status = new ParkingStatus();
            status.isInParkingModule = isInParkingModule;
            status.serviceStatus = serviceStatus;
            status.pausedOrFailureReason = pausedOrFailureReason;
            status.isServiceRequestSelectDir = isServiceRequestSelectDir;
            status.isServiceRequestParking = isServiceRequestParking;
            status.isRemoteParkingMode = isRemoteParkingMode;
            return status;
        }
    }

    /**
     * Null until the first DistanceNotification arrives; requireLatest then reports NORMALLY in
     * its place.
     */
    private DistanceNotification lastDistanceNotification;
    /**
     * The single live status, mutated in place and never replaced. The newStatus a subscriber
     * receives is this same object, so a reference kept after the callback will show later
     * changes.
     */
    private final ParkingStatus lastParkingStatus = new ParkingStatus();
    private PacketProcessor packetProcessor;
    private Subscriber subscriber;
    private final CarController carController;
    /**
     * Non-null means a heartbeat interval is believed running; startSendHeartbeat uses this as its
     * only guard.
     */
    private volatile Disposable rpaHeartbeatDisposable;
    /**
     * Pending delayed unlock started by a successful READY report; exitParkingModule cancels it.
     */
    private volatile Disposable unlockIfEngineOn;

    public ParkingController(@NonNull PacketProcessor packetProcessor, @NonNull CarController carController,
                             @NonNull Subscriber subscriber) {
        this.packetProcessor = packetProcessor;
        this.subscriber = subscriber;
        this.carController = carController;
    }

    /**
     * 进入泊车模式
     */
    public void enterParkingModule() {
        // Set before the request completes, so onResume and onPause act even if entering fails on
        // the car side.
        lastParkingStatus.isInParkingModule = true;
        // The packet is built and encrypted inside the supplier, so encryption happens when the
        // processor sends, not when this method runs.
        packetProcessor.sendRequest(RequestFactory.getEnterOrExitParkingModuleCommandId(), () -> {
            Request request = RequestFactory.enterParkingModule();
            return request.assembleEncrypted(packetProcessor.getPayloadCrypto());
        }).observeOn(packetProcessor.getReceiveScheduler()).subscribe(data -> {
            Log.i(TAG, "enterParkingModule: 成功，重置泊车状态");
            lastParkingStatus.serviceStatus = ParkingServiceStatus.NONE;
            lastParkingStatus.isServiceRequestSelectDir = false;
            lastParkingStatus.isServiceRequestParking = false;
            lastParkingStatus.isRemoteParkingMode = false;
        }, error -> Log.i(TAG, "enterParkingModule: 失败：" + error.getMessage()));
    }


    /**
     * 退出泊车模式
     */
    public void exitParkingModule() {
        // Cleared first so onResume and onPause stop sending foreground and background packets at
        // once.
        lastParkingStatus.isInParkingModule = false;
        stopSendHeartbeat();
        if (unlockIfEngineOn != null) {
            Log.d(TAG, "exitParkingModule: unlockIfEngineOn.isDisposed() ? " + unlockIfEngineOn.isDisposed());
            unlockIfEngineOn.dispose();
            unlockIfEngineOn = null;
        }
        // The stop signal's outcome is only logged; the exit below does not depend on it.
        packetProcessor.sendRequest(RequestFactory.getParkStatusCommandId(), () -> {
            Request request = RequestFactory.stopParking();
            return request.assembleEncrypted(packetProcessor.getPayloadCrypto());
        }).subscribe(data -> Log.d(TAG, "exitParkingModule: 发送RPA 取消信号请求成功"),
                error -> Log.w(TAG, "exitParkingModule: 发送RPA 取消信号请求失败：" + error.getMessage()));
        // The exit request is not chained to the stop request; it is only delayed 50 ms from this
        // point. The service fields are reset only if the exit succeeds, and on failure the status
        // is logged and left as it was.
        Completable.timer(50, TimeUnit.MILLISECONDS)
                .andThen(packetProcessor.sendRequest(RequestFactory.exitParkingModule()))
                .observeOn(packetProcessor.getReceiveScheduler())
                .subscribe(data -> {
                    Log.i(TAG, "exitParkingModule: 成功，重置泊车状态");
                    lastParkingStatus.serviceStatus = ParkingServiceStatus.NONE;
                    lastParkingStatus.isServiceRequestSelectDir = false;
                    lastParkingStatus.isServiceRequestParking = false;
                    lastParkingStatus.isRemoteParkingMode = false;
                }, error -> {
                    Log.i(TAG, "exitParkingModule: 失败，当前状态：" + lastParkingStatus);
                    Log.i(TAG, "exitParkingModule: 失败：" + error.getMessage());
                });
    }

    /**
     * 选择泊出方向
     */
    public void chooseParkOutDirection(ParkOutDirection parkOutDirection) {
        Request request = RequestFactory.chooseParkOutDirection(parkOutDirection);
        // The request is built eagerly. After a successful send the chain waits another 200 ms, so
        // the success log appears at least 200 ms after the send completes.
        packetProcessor.sendRequest(request)
                .toCompletable()
                // 发送成功后再等待200ms
                .andThen(Completable.timer(200, TimeUnit.MILLISECONDS))
                .subscribe(() -> Log.i(TAG, "chooseParkOutDirection: " + parkOutDirection + ", 成功"),
                        error -> Log.w(TAG, "chooseParkOutDirection: " + parkOutDirection + ", 失败：" + error.getMessage()));
    }

    /**
     * 继续泊车
     */
    public void resumeParking() {
        Log.d(TAG, "resumeParking: call");
        packetProcessor.sendRequest(RequestFactory.getParkStatusCommandId(), () -> {
            Request request = RequestFactory.resumeParking();
            return request.assembleEncrypted(packetProcessor.getPayloadCrypto());
        }).subscribe(data -> Log.d(TAG, "resumeParking: 成功！"),
                error -> Log.w(TAG, "resumeParking: 失败：" + error.getMessage()));
    }

    /**
     * 暂停泊车
     */
    public void pauseParking() {
        Log.d(TAG, "pauseParking: call");
        packetProcessor.sendRequest(RequestFactory.getParkStatusCommandId(), () -> {
            Request request = RequestFactory.pauseParking();
            return request.assembleEncrypted(packetProcessor.getPayloadCrypto());
        }).subscribe(data -> Log.d(TAG, "pauseParking: 成功！"),
                error -> Log.w(TAG, "pauseParking: 失败：" + error.getMessage()));
    }

    /**
     * 报告泊车用户端的状态
     */
    public void reportParkingClientStatus(ParkingClientStatus parkingClientStatus) {
        Log.d(TAG, "reportParkingClientStatus: call: " + parkingClientStatus +
                ", current serviceStatus: " + lastParkingStatus.serviceStatus +
                ", isRemoteParkingMode ? " + lastParkingStatus.isRemoteParkingMode +
                ", isServiceRequestSelectDir ? " + lastParkingStatus.isServiceRequestSelectDir +
                ", isServiceRequestParking ? " + lastParkingStatus.isServiceRequestParking);
        packetProcessor.sendRequest(RequestFactory.getParkStatusCommandId(), () -> {
            // Starts null and is set by the switch for READY, ACTIVE and INACTIVE. A constant
            // outside these would leave it null, and the call below would then throw inside the
            // supplier.
            Request request = null;
            switch (parkingClientStatus) {
                case READY:
                    request = RequestFactory.parkingReady();
                    break;
                case ACTIVE:
                    request = RequestFactory.parkingActive();
                    break;
                case INACTIVE:
                    request = RequestFactory.parkingInactive();
                    break;
            }
            return request.assembleEncrypted(packetProcessor.getPayloadCrypto());
        }).subscribe(data -> {
            Log.d(TAG, "reportClientStatus: " + parkingClientStatus + ", 成功！");
            // Only a successful READY boots the engine and schedules the delayed unlock. The
            // disposable is kept so exitParkingModule can cancel it.
            if (parkingClientStatus == ParkingClientStatus.READY) {
                carController.bootEngineIfNot();
                unlockIfEngineOn = carController.unlockIfEngineOnDelayed();
            }
        }, error -> Log.w(TAG, "reportClientStatus: " + parkingClientStatus + ", 失败：" + error.getMessage()));
    }

    private ParkingClientFailure getParkingClientFailure() {
        return ParkingClientFailure.NONE;
    }

    /**
     * 每150ms发送一次
     */
    public synchronized void startSendHeartbeat() {
        if (rpaHeartbeatDisposable != null) {
            Log.w(TAG, "startSendHeartbeat: rpaHeartbeatDisposable != null");
            return;
        }
        Log.d(TAG, "startSendHeartbeat: ");
        rpaHeartbeatDisposable = Observable.interval(150, TimeUnit.MILLISECONDS, packetProcessor.getSendScheduler())
                .flatMapCompletable(integer -> packetProcessor.sendRequestWithoutResponse(() -> {
                    Request request = RequestFactory.parkingHeartbeat();
                    return request.assembleEncrypted(packetProcessor.getPayloadCrypto());
                }).onErrorComplete(error -> {
                    if (error instanceof BleConnectionException) {
                        Log.w(TAG, "startSendHeartbeat: 蓝牙连接异常，停止发送泊车心跳包");
                        rpaHeartbeatDisposable = null;
                        return false;
                    } else {
                        Log.w(TAG, "startSendHeartbeat: 出错：" + error.getMessage());
                        return true;
                    }
                }))
                .subscribe(Functions.EMPTY_ACTION, Functions.emptyConsumer());
    }

    /**
     * Safe to call when nothing is running; it then only logs a warning.
     */
    public synchronized void stopSendHeartbeat() {
        if (rpaHeartbeatDisposable != null) {
            Log.d(TAG, "stopSendHeartbeat: ");
            rpaHeartbeatDisposable.dispose();
            rpaHeartbeatDisposable = null;
        } else {
            Log.w(TAG, "stopSendHeartbeat: rpaHeartBeat == null");
        }
    }

    /**
     * Only a heartbeat that was running is restarted, on a fresh interval; a stopped one stays
     * stopped. The foreground packet is sent in both cases.
     */
    public void onResume() {
        if (lastParkingStatus.isInParkingModule) {
            if (rpaHeartbeatDisposable != null) {
                Log.i(TAG, "onResume: 在泊车界面切换到前台，重新开始发送心跳包");
                rpaHeartbeatDisposable.dispose();
                rpaHeartbeatDisposable = null;
                startSendHeartbeat();
            } else {
                Log.i(TAG, "onResume: 在泊车界面切换到前台，没有在发送心跳包");
            }

            // The foreground request is sent on the send scheduler, without waiting for a response.
            packetProcessor.sendRequestWithoutResponse(() -> RequestFactory.parkingGoForeground()
                    .assembleEncrypted(packetProcessor.getPayloadCrypto()))
                    .subscribeOn(packetProcessor.getSendScheduler())
                    .subscribe(Functions.EMPTY_ACTION, error -> Log.w(TAG, "onResume: " + error.getMessage()));
        }
    }

    /**
     * Only notifies the car; the heartbeat keeps running while in the background.
     */
    public void onPause() {
        if (lastParkingStatus.isInParkingModule) {
            Log.i(TAG, "onPause: 在泊车界面切换到后台");
            packetProcessor.sendRequestWithoutResponse(() -> RequestFactory.parkingGoBackground()
                    .assembleEncrypted(packetProcessor.getPayloadCrypto()))
                    .subscribeOn(packetProcessor.getSendScheduler())
                    .subscribe(Functions.EMPTY_ACTION, error -> Log.w(TAG, "onPause: " + error.getMessage()));
        }
    }

    /**
     * @return 是否处理了该通知
     */
    public boolean handleNotification(@NonNull Notification notification) {
        if (notification instanceof RPAStatusNotification) {
            RPAStatusNotification rpaStatusNotification = (RPAStatusNotification) notification;
            // Only these three fields are compared. A notification that differs only in its pause
            // or failure reason (e.g. same PAUSED status, new reason text) updates nothing and
            // fires no callback.
            if (lastParkingStatus.isServiceRequestParking != rpaStatusNotification.isRequestParking() ||
                    lastParkingStatus.isServiceRequestSelectDir != rpaStatusNotification.isRequestSelectDir() ||
                    lastParkingStatus.serviceStatus != rpaStatusNotification.getServiceStatus()) {
                // The clone must be taken before any field is written so that the subscriber sees
                // old and new as different.
                ParkingStatus oldParkingStatus = lastParkingStatus.clone();
                lastParkingStatus.isServiceRequestSelectDir = rpaStatusNotification.isRequestSelectDir();
                lastParkingStatus.isServiceRequestParking = rpaStatusNotification.isRequestParking();
                lastParkingStatus.serviceStatus = rpaStatusNotification.getServiceStatus();
                lastParkingStatus.pausedOrFailureReason = rpaStatusNotification.getPausedOrFailureReason();
                Log.i(TAG, "handleNotification: 泊车状态更新：oldStatus: " + oldParkingStatus + ", newStatus: " + lastParkingStatus);
                subscriber.onParkingStatusChanged(oldParkingStatus, lastParkingStatus);
            }
            return true;
        } else if (notification instanceof RPAModeNotification) {
            RPAModeNotification rpaModeNotification = (RPAModeNotification) notification;
            if (lastParkingStatus.isRemoteParkingMode != rpaModeNotification.isRemoteParking()) {
                ParkingStatus oldParkingStatus = lastParkingStatus.clone();
                lastParkingStatus.isRemoteParkingMode = rpaModeNotification.isRemoteParking();
                Log.i(TAG, "handleNotification: 泊车模式更新：oldStatus: " + oldParkingStatus + ", newStatus: " + lastParkingStatus);
                subscriber.onParkingStatusChanged(oldParkingStatus, lastParkingStatus);
            }
            return true;
        } else if (notification instanceof RPAValidateNotification) {
            // Answers the validation notification by sending its ready-made response without
            // waiting for a reply.
            StatusRequest response = ((RPAValidateNotification) notification).getResponse();
            packetProcessor.sendRequestWithoutResponse(response).subscribe(Functions.EMPTY_ACTION, error -> Log.w(TAG, "dispatchNotification: 发送RPA校验包失败：" + error.getMessage()));
            return true;
        } else if (notification instanceof DistanceNotification) {
            // Reports only changes: the first distance is always reported, and repeats of the last
            // value are dropped.
            if (lastDistanceNotification == null ||
                    lastDistanceNotification.getDistance() != ((DistanceNotification) notification).getDistance()) {
                Log.i(TAG, "handleNotification: 蓝牙距离变化：old: " +
                        (lastDistanceNotification == null ? "null" : lastDistanceNotification.getDistance()) +
                        ", new: " + ((DistanceNotification) notification).getDistance());
                lastDistanceNotification = (DistanceNotification) notification;
                subscriber.onBleDistanceChanged(lastDistanceNotification.getDistance());
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replays the current state on the receive thread with a null old status, which marks the call
     * as a replay rather than a change.
     */
    public void requireLatest() {
        packetProcessor.doOnReceiveThread(() -> {
            Log.i(TAG, "requireLatest: " + lastParkingStatus + ", distance: " + lastDistanceNotification);
            subscriber.onParkingStatusChanged(null, lastParkingStatus);
            subscriber.onBleDistanceChanged(lastDistanceNotification == null ? DistanceNotification.BleDistance.NORMALLY : lastDistanceNotification.getDistance());
        }).subscribe(Functions.EMPTY_ACTION, error -> Log.e(TAG, "requireLatest: " + error.getMessage()));
    }

    public boolean isInParkingModule() {
        return lastParkingStatus.isInParkingModule;
    }


    /**
     * oldStatus is null only when the call comes from requireLatest.
     */
    public interface Subscriber {
        void onParkingStatusChanged(@Nullable ParkingStatus oldStatus, ParkingStatus newStatus);

        void onBleDistanceChanged(DistanceNotification.BleDistance bleDistance);
    }
}
