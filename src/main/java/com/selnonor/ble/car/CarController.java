/*
 * Tracks the car's state from incoming BLE notifications, sends control requests and reports
 * outcomes to a Subscriber. handleNotification merges sensor-status packets into one stored
 * snapshot and replaces the stored feedback packet when it changes. The control and query methods
 * read both values. Most reads and the reset of the snapshot are scheduled on the packet
 * processor's receive thread or receive scheduler. The feedback field is volatile because control
 * clears it from the caller's thread. An engine control clears the stored feedback, waits 4
 * seconds after a successful send, then compares the reported engine status with the requested one
 * and reports the result through onFeedback2.
 */
package com.selnonor.ble.car;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.selnonor.ble.protocol.PacketProcessor;
import com.selnonor.ble.protocol.receive.FeedbackNotification;
import com.selnonor.ble.protocol.receive.Notification;
import com.selnonor.ble.protocol.receive.SensorStatusNotification;
import com.selnonor.ble.protocol.send.Request;
import com.selnonor.ble.protocol.send.RequestFactory;
import com.selnonor.util.Log;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CarController
{
    private static final String TAG = "CarController";

    /**
     * Sends the requests and supplies the receive thread and scheduler on which the state reads
     * below are run.
     */
    private PacketProcessor packetProcessor;

    private Subscriber subscriber;

    /**
     * Latest feedback packet kept by handleNotification. It is null until the first packet
     * arrives, and again after each ENGINE control call clears it.
     */
    private volatile FeedbackNotification lastFeedbackNotification;

    /**
     * Starts as the default status instead of null, so the CAR_KEY and ENGINE lookups work before
     * any status packet arrives. handleNotification updates this object in place, and clearStatus
     * replaces it.
     */
    private SensorStatusNotification lastSensorStatusNotification = SensorStatusNotification.defaultStatus();

    public CarController(@NonNull PacketProcessor packetProcessor, @NonNull Subscriber subscriber)
    {
        this.packetProcessor = packetProcessor;
        this.subscriber = subscriber;
    }

    /**
     * Resets the snapshot on the receive thread without notifying the subscriber. Errors are only
     * logged.
     */
    public void clearStatus()
    {
        packetProcessor.doOnReceiveThread(() ->
        {
            Log.i(TAG, "clearStatus: ");
            lastSensorStatusNotification = SensorStatusNotification.defaultStatus();
        }).subscribe(Functions.EMPTY_ACTION, throwable ->
                Log.e(TAG, "clearStatus: 出错：" + throwable.getMessage()));
    }

    /**
     * 控制车座指定传感器（LOCK/ENGINE等等）
     */
    public void control(final CarSensor sensor, final SensorStatus status, final Consumer<Boolean> callback)
    {
        Log.i(TAG, "control: " + sensor + ", " + status);
        // Clearing before the send means the 4-second check only sees feedback that arrived after
        // this call. Otherwise that check falls back to the generic failure text.
        if (sensor == CarSensor.ENGINE) {
            // 清除发动机反馈状态
            lastFeedbackNotification = null;
        }
        Request request = RequestFactory.getControlRequest(sensor, status);
        packetProcessor.sendRequest(request)
            .toCompletable()
            .subscribe(() -> {
                // 发送成功
                Log.d(TAG, "control: " + sensor + ", " + status + ", 成功");
                // true only means the request was sent. The engine's actual outcome arrives later
                // through onFeedback2.
                callback.accept(true);
                if (sensor == CarSensor.ENGINE) {
                    // 发送启动或者熄火信号后，4秒钟查看发动机状态反馈
                    Completable.timer(4000, TimeUnit.MILLISECONDS, packetProcessor.getReceiveScheduler())
                        .subscribe(() -> {
                            SensorStatus engineStatus = lastSensorStatusNotification.getSensorStatusMap()
                                .get(CarSensor.ENGINE);
                            FeedbackNotification lastFeedback = lastFeedbackNotification;
                            // Example: ON is requested and the snapshot still reports OFF after 4
                            // s, so a failure is reported. A missing ENGINE entry gives null,
                            // which also differs from the requested status and counts as a
                            // failure.
                            if (status != engineStatus) {
                                String feedback;
                                if (status == SensorStatus.OFF) {
                                    // 熄火失败
                                    feedback = lastFeedback != null
                                        ? lastFeedback.getFlameOutDescription()
                                        : "熄火失败";
                                    Log.i(TAG, "control: 熄火失败反馈: " + feedback);
                                } else {
                                    // 启动发动机失败
                                    if (lastFeedback != null) {
                                        // The power-on description is preferred. The start-engine
                                        // description is used only when that one is null or empty.
                                        feedback = lastFeedback.getPowerOnDescription();
                                        if (TextUtils.isEmpty(feedback)) {
                                            feedback = lastFeedback.getStartEngineDescription();
                                        }
                                    } else {
                                        feedback = "启动失败";
                                    }
                                    Log.i(TAG, "control: 启动发动机失败反馈: " + feedback);
                                }
                                subscriber.onFeedback2(false, feedback);
                            } else {
                                // 发动机状态响应了预期值
                                Log.d(TAG, "control: ENGINE 反馈成功，status: " + status);
                                subscriber.onFeedback2(true,
                                    status == SensorStatus.OFF ? "熄火成功" : "发动机已启动");
                            }
                        });
                }
            }, throwable -> {
                // 发送失败
                Log.i(TAG, "control: " + sensor + ", " + status + ", 失败：" + throwable.getMessage());
                // A failed send is reported as false and no engine check is scheduled.
                callback.accept(false);
            });
    }

    /**
     * 启动发动机
     */
    public void bootEngineIfNot()
    {
        packetProcessor.doOnReceiveThread(() ->
        {
            if (lastSensorStatusNotification == null) {
                Log.i(TAG, "bootEngineIfNot: 无法获取发动机状态");
            } else {
                Map<CarSensor, SensorStatus> sensorStatusMap = lastSensorStatusNotification.getSensorStatusMap();
                SensorStatus engineStatus = sensorStatusMap.get(CarSensor.ENGINE);
                // Sends ON only when the engine is not reported on. The callback just logs the
                // send result.
                if (!engineStatus.isOn()) {
                    control(CarSensor.ENGINE, SensorStatus.ON,
                        result -> Log.i(TAG, "bootEngineIfNot: 启动发动机：" + result));
                } else {
                    Log.i(TAG, "bootEngineIfNot: 发动机已启动");
                }
            }
        }).subscribe(Functions.EMPTY_ACTION, throwable ->
            Log.e(TAG, "bootEngineIfNot: " + throwable.getMessage()));
    }

    /**
     * 如果发动机已启动，则解锁：3秒后每隔500毫秒检查一次，10秒内未检测到启动则放弃
     */
    public Disposable unlockIfEngineOnDelayed()
    {
        Log.d(TAG, "unlockIfEngineOnDelayed: 开始 -- " + System.currentTimeMillis());
        // Checks run at 3 s, 3.5 s, 4 s and so on. The 10-second timeout is counted from
        // subscription, which allows about 15 checks before a TimeoutException is logged.
        // Disposing the returned Disposable stops the checks early.
        return Observable.interval(3000, 500, TimeUnit.MILLISECONDS, packetProcessor.getReceiveScheduler())
            .map(count -> {
                boolean engineOn;
                if (lastSensorStatusNotification == null) {
                    Log.i(TAG, "unlockIfEngineOn: 无法获取发动机状态");
                    engineOn = false;
                } else {
                    Log.d(TAG, "unlockIfEngineOn: 第几次检测: " + count);
                    Map<CarSensor, SensorStatus> sensorStatusMap = lastSensorStatusNotification.getSensorStatusMap();
                    SensorStatus engineStatus = sensorStatusMap.get(CarSensor.ENGINE);
                    engineOn = engineStatus.isOn();
                    if (engineOn) {
                        // Sends LOCK with ON from inside map. Once engineOn is true, filter lets
                        // it through and firstOrError ends the chain, so a single run sends this
                        // at most once.
                        control(CarSensor.LOCK, SensorStatus.ON,
                            result -> Log.i(TAG, "unlockIfEngineOn: 发动机已启动，解锁：" + result));
                    } else {
                        Log.i(TAG, "unlockIfEngineOn: 发动机未启动");
                    }
                }
                return engineOn;
            }).filter(engineOn -> engineOn)
            .firstOrError()
            .timeout(10, TimeUnit.SECONDS)
            .subscribe(engineOn ->
                Log.d(TAG, "unlockIfEngineOnDelayed: 结束 -- " + System.currentTimeMillis()),
                throwable ->
                    Log.e(TAG, "unlockIfEngineOn: " + throwable));
    }

    /**
     * 获取最新车控状态并通知订阅者
     */
    public void requireLatest()
    {
        // Pushes the current state to the subscriber even if nothing changed.
        packetProcessor.doOnReceiveThread(() ->
        {
            Map<CarSensor, SensorStatus> statusMap = lastSensorStatusNotification.getSensorStatusMap();
            // Reads CAR_KEY from the snapshot.
            boolean isKeyOff = statusMap.get(CarSensor.CAR_KEY).isOff();
            FeedbackNotification lastFeedback = lastFeedbackNotification;
            boolean isEngineStartedByBle;
            if (lastFeedback != null) {
                isEngineStartedByBle = lastFeedback.isEngineStartedByBle();
            } else {
                isEngineStartedByBle = false;
            }
            Log.d(TAG, "requireLatest: "
                + "isKeyOff ? " + isKeyOff + ", isEngineStartedByBle ? " + isEngineStartedByBle
                + "\n\t\t sensor status: " + statusMap
                + "\n\t\t feedback: " + (lastFeedback == null ? "NULL" : lastFeedback.getDescription()));
            // The read-only wrapper stops the subscriber from writing through the map.
            subscriber.onSensorStatusChanged(Collections.unmodifiableMap(statusMap));
            // Called after onSensorStatusChanged here, while handleNotification calls them in the
            // opposite order.
            subscriber.onFeedback1(isKeyOff, isEngineStartedByBle);
        }).subscribe(Functions.EMPTY_ACTION, throwable ->
            Log.e(TAG, "requireLatest: " + throwable.getMessage()));
    }

    /**
     * Returns true for sensor-status and feedback packets, even when they change nothing, and
     * false for any other type, so the caller can route those elsewhere.
     */
    public boolean handleNotification(@NonNull Notification notification)
    {
        boolean handled;
        if (notification instanceof SensorStatusNotification) {
            // The key state is captured before the merge so that a key transition can be detected.
            boolean oldIsKeyOff = lastSensorStatusNotification.getSensorStatusMap().get(CarSensor.CAR_KEY).isOff();
            // update merges the packet into the stored snapshot and reports whether anything
            // changed. An unchanged packet triggers no callbacks.
            boolean statusChanged = lastSensorStatusNotification.update((SensorStatusNotification)notification);
            if (statusChanged) {
                Map<CarSensor, SensorStatus> statusMap = lastSensorStatusNotification.getSensorStatusMap();
                Log.i(TAG, "handleNotification: 车控状态更新：" + statusMap);
                boolean isKeyOff = statusMap.get(CarSensor.CAR_KEY).isOff();
                // onFeedback1 fires only when the key state flips. For example, when the key goes
                // from off to on, it receives isKeyOff false together with the last known start
                // mode.
                if (oldIsKeyOff != isKeyOff) {
                    // CarKey状态更新，导致发动机启动反馈信号变化
                    FeedbackNotification lastFeedback = lastFeedbackNotification;
                    boolean isEngineStartedByBle;
                    if (lastFeedback != null) {
                        isEngineStartedByBle = lastFeedback.isEngineStartedByBle();
                    } else {
                        isEngineStartedByBle = false;
                    }
                    subscriber.onFeedback1(isKeyOff, isEngineStartedByBle);
                }
                subscriber.onSensorStatusChanged(Collections.unmodifiableMap(statusMap));
            }
            handled = true;
        } else if (notification instanceof FeedbackNotification) {
            FeedbackNotification feedbackNotification = (FeedbackNotification)notification;
            // Read once: control() may clear the field from another thread at any time.
            FeedbackNotification lastFeedback = lastFeedbackNotification;
            boolean startModeChanged = false;
            boolean feedbackChanged = false;
            // lastFeedback is null both for the first packet and after control cleared it for an
            // ENGINE request. In both cases the packet counts as a start-mode change and a
            // feedback change.
            if (lastFeedback == null) {
                // 收到第一个发动机反馈信号数据包
                Log.d(TAG, "handleNotification: 接收到第一个反馈信号数据包");
                startModeChanged = true;
                feedbackChanged = true;
            } else {
                if (lastFeedback.isEngineStartedByBleChanged(feedbackNotification)) {
                    // 发动机启动模式改变
                    startModeChanged = true;
                }
                if (lastFeedback.hasChangedExceptMode(feedbackNotification)) {
                    // 启动、熄火反馈信号改变
                    feedbackChanged = true;
                }
            }

            // The new packet is stored only when something differs. Otherwise the existing packet
            // is kept.
            if (startModeChanged || feedbackChanged) {
                lastFeedbackNotification = feedbackNotification;
                Log.i(TAG, "handleNotification: 反馈信号更新, engineMode: " + feedbackNotification.getEngineMode()
                    + ", feedback: " + feedbackNotification.getDescription());
                // A change only in the start or flame-out feedback updates the stored packet
                // without any callback. That packet is read later by the 4-second check in
                // control.
                if (startModeChanged) {
                    // 发动机启动模式改变
                    boolean isKeyOff = lastSensorStatusNotification.getSensorStatusMap().get(CarSensor.CAR_KEY).isOff();
                    boolean isEngineStartedByBle = feedbackNotification.isEngineStartedByBle();
                    subscriber.onFeedback1(isKeyOff, isEngineStartedByBle);
                    Log.i(TAG, "handleNotification: 发动机启动模式更新，isKeyOFF ? " + isKeyOff + ", isEngineStartedByBle ? " + isEngineStartedByBle);
                }
            }
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    public interface Subscriber
    {
        /**
         * 车控KEY状态或发动机启动模式变化时，给定车控KEY状态与发动机启动模式
         */
        void onFeedback1(boolean isKeyOff, boolean isEngineStartedByBle);

        /**
         * 接收到通知，给定启动发动机、发动机熄火两个闭环类型的反馈信号中的其中一个
         */
        void onFeedback2(boolean success, String feedback);

        /**
         * Called by handleNotification when the status changed, and by requireLatest every time.
         */
        void onSensorStatusChanged(Map<CarSensor, SensorStatus> sensorStatusMap);
    }
}
