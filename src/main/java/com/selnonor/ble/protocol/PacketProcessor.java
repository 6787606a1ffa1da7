/*
 * Sits between the app and the lock's BLE link, encrypting outgoing requests with the current
 * payloadCrypto and writing them through dataWriter. sendRequest then waits on a dedicated thread
 * for the response with the same command id. Incoming bytes from onDataReceived are posted to
 * receiveThread, where FrameHandler decodes them and dispatches by packet type. Responses wake the
 * waiter through waitResponseLock and responseCondition, which also guard the shared
 * currentResponse and waitingRequestId. Notifications and lock-initiated requests go to the
 * listener, with any replies written back; release() stops both threads.
 */
package com.selnonor.ble.protocol;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.selnonor.ble.data.DataConsumer;
import com.selnonor.ble.data.DataProvider;
import com.selnonor.ble.data.DataWriter;
import com.selnonor.ble.key.GuestKey;
import com.selnonor.ble.protocol.receive.Notification;
import com.selnonor.ble.protocol.receive.ReceivedRequest;
import com.selnonor.ble.protocol.receive.Response;
import com.selnonor.ble.protocol.receive.SyncKeyOverRequest;
import com.selnonor.ble.protocol.receive.SyncKeyRequest;
import com.selnonor.ble.protocol.send.Request;
import com.selnonor.ble.protocol.send.RequestFactory;
import com.selnonor.ble.protocol.send.SendResponse;
import com.selnonor.util.Log;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 封装并处理从BLE接收的和发送的数据
 */
public class PacketProcessor implements DataConsumer {

    private static final String TAG = "PacketProcessor";

    /**
     * 收到同步请求后的响应延时基准值，单位毫秒
     */
    private static final long BASE_RESPONSE_DELAY = 20;
    private long responseDelay;
    /**
     * 上次同步时间
     */
    private long lastSyncKeyTime;

    /**
     * 当前等待的请求的id，以便一一对应请求(request)和响应(response)
     */
    private int waitingRequestId = Integer.MAX_VALUE;

    /**
     * Every outgoing frame, including replies to lock requests, goes through this writer, and the
     * send scheduler is taken from it too, so the writer decides which thread writes run on.
     */
    private DataWriter dataWriter;
    /**
     * 用于处理从门锁接收的数据的线程
     */
    private HandlerThread receiveThread;
    /**
     * 等待响应的线程
     */
    private HandlerThread waitResponseThread;
    /**
     * 运行在receiveThread上，处理接收到的数据帧
     */
    private Handler receiveHandler;
    /**
     * 发送线程
     */
    private Scheduler sendScheduler;
    /**
     * Shares receiveThread's looper with receiveHandler, so work given to doOnReceiveThread runs
     * in turn with frame decoding, never at the same time.
     */
    private Scheduler receiveScheduler;
    /**
     * Runs the blocking await in waitResponse, which keeps the up-to-2000 ms wait off
     * receiveThread so responses can still be decoded and signalled while a caller waits.
     */
    private Scheduler waitResponseScheduler;

    /**
     * 等待响应上锁
     */
    private Lock waitResponseLock;
    /**
     * 等待响应的条件
     */
    private Condition responseCondition;
    /**
     * 当前已经接收到的响应
     */
    private Response currentResponse;

    /**
     * Set from the caller's thread but read on receiveThread when notifications and lock requests
     * arrive, hence volatile.
     */
    private volatile OnPacketReceivedListener packetReceivedListener;
    /**
     * Replaced whole by setRandom or useDefaultRandom; the write lambdas read this field when the
     * writer runs them, not when the Completable is built, so they encrypt with whatever instance
     * is current at that moment.
     */
    private volatile Packet.PayloadCrypto payloadCrypto = PayloadCryptoImpl.getDefault();

    /**
     * 响应监听器，用于通知用户收到了响应和通知
     */
    public interface OnPacketReceivedListener {

        void onNotification(@NonNull Notification notification);

        /**
         * 从门锁同步到钥匙
         *
         * @param key
         */
        void onGuestKeySync(@NonNull GuestKey key);

        /**
         * 从门锁同步完毕
         */
        void onGuestKeySyncOver();
    }

    /**
     * 创建{@link PacketProcessor}，并初始化以及启动必要的处理线程
     *
     * @param dataWriter 处理写数据
     */
    public PacketProcessor(DataWriter dataWriter) {
        Log.i(TAG, "PacketProcessor: constructor");
        this.dataWriter = dataWriter;

        // start() must come before getLooper(), which returns null for a thread that is not alive.
        this.waitResponseThread = new HandlerThread("waitThread");
        waitResponseThread.start();
        this.waitResponseScheduler = AndroidSchedulers.from(waitResponseThread.getLooper());

        //发送线程由dataWriter指定
        this.sendScheduler = dataWriter.getWriteScheduler();

        this.receiveThread = new HandlerThread("receiveThread");
        receiveThread.start();
        // Frames posted by onDataReceived are decoded here one at a time, in arrival order.
        this.receiveHandler = new FrameHandler(receiveThread.getLooper());
        this.receiveScheduler = AndroidSchedulers.from(receiveThread.getLooper());

        // One lock and its condition pair a waiting request with the response handed over by
        // processResponse on the receive thread.
        this.waitResponseLock = new ReentrantLock();
        this.responseCondition = waitResponseLock.newCondition();
    }

    /**
     * 释放线程
     */
    public void release() {
        Log.i(TAG, "release: ");
        // quitSafely lets already queued messages run before each looper stops; later frames and
        // waits are no longer handled.
        waitResponseThread.quitSafely();
        receiveThread.quitSafely();
    }

    /**
     * 使用默认随机数初始化
     */
    public void useDefaultRandom() {
        this.payloadCrypto = PayloadCryptoImpl.getDefault();
    }

    /**
     * 使用指定随机数初始化
     *
     * @param random
     */
    public void setRandom(String random) {
        // The constructor throws IllegalArgumentException unless random is 12 characters long, and
        // in that case the previous crypto stays in use.
        this.payloadCrypto = PayloadCryptoImpl.newInstance(random);
    }

    public Packet.PayloadCrypto getPayloadCrypto() {
        return payloadCrypto;
    }

    /**
     * 相当于 {@link Completable#fromAction(Action)}.
     * {@link Action#run()}运行在{@link #receiveScheduler}线程
     *
     * @param runnable 你想要运行在接收线程的子线程的代码
     * @return Completable 只有运行的成功或出错事件
     */
    public Completable doOnReceiveThread(Action runnable) {
        // Nothing runs until subscribed; the action then executes on receiveThread, in turn with
        // frame handling.
        return Completable.fromAction(runnable)
                .subscribeOn(this.receiveScheduler);
    }

    public Scheduler getSendScheduler() {
        return sendScheduler;
    }

    public Scheduler getReceiveScheduler() {
        return receiveScheduler;
    }

    /**
     * 发送指令，不等待响应
     *
     * @param cmd 指令类型
     * @return 发送完毕或发送错误
     */
    public Completable sendRequestWithoutResponse(final Request cmd) {
        // Completes once the writer finishes. A reply that arrives anyway reaches processResponse
        // with no waiter and is left in currentResponse, where the next waitResponse with the same
        // id would pick it up.
        return dataWriter.write(() -> cmd.assembleEncrypted(payloadCrypto));
    }

    /**
     * 发送指令并异步等待响应，若不想等待响应，请使用
     * {@link #sendRequestWithoutResponse(Request)}
     *
     * @param cmd 指令封装
     * @return 发送出错事件或接收响应事件
     */
    public Single<Response> sendRequest(final Request cmd) {
        // Commands for which RequestFactory.shouldUseDefaultRandomCode returns true get a fresh
        // default crypto instead of the current one. The wait subscribes only after the write
        // completes, and it matches on cmd.getCmdId().
        return dataWriter.write(() -> cmd
                    .assembleEncrypted(RequestFactory.shouldUseDefaultRandomCode(cmd)
                            ? PayloadCryptoImpl.getDefault()
                            : payloadCrypto))
                .andThen(waitResponse(cmd.getCmdId()));
    }

    /**
     * 发送指令并异步等待响应，若不想等待响应，请使用
     * {@link #sendRequestWithoutResponse(Request)}
     *
     * @param cmdId     指令类型
     * @param dataProvider 数据提供
     * @return 发送出错事件或接收响应事件
     */
    public Single<Response> sendRequest(int cmdId, DataProvider dataProvider) {
        // The provider's bytes are written unchanged, and the response is matched on the caller's
        // cmdId, not on anything read from the data.
        return dataWriter.write(dataProvider)
                .andThen(waitResponse(cmdId));
    }

    public Completable sendRequestWithoutResponse(DataProvider provider) {
        return dataWriter.write(provider);
    }

    /**
     * 异步等待响应，若出错则发送错误事件，否则为成功响应事件{@link Response}
     *
     * @param id 指令类型，即请求的{@link Request Command}id
     * @return 发送出错事件或接收响应事件
     */
    private Single<Response> waitResponse(final int id) {
        // Registers id under the lock and first accepts a response already parked by
        // processResponse if its id matches; otherwise it awaits the condition. The finally block
        // clears both the parked response and the awaited id, so each response satisfies at most
        // one wait.
        return Single.<Response>create(emitter -> {
            Log.d(TAG, "waitResponse: 开始等待响应: " + id);

            Response response = null;
            try {
                waitResponseLock.lock();

                // processResponse can only take the lock while this thread is outside it or inside
                // await, so it always sees this id when deciding whether to signal.
                waitingRequestId = id;

                //检查一下是否是提前收到了响应
                if (currentResponse != null) {
                    if (currentResponse.getCmdId() == id) {
                        Log.d(TAG, "waitResponse: 提前收到响应, 且 id 匹配：" + id);
                        response = currentResponse;
                    } else {
                        // The mismatched response cannot satisfy this wait; it stays parked until
                        // processResponse replaces it or the finally block clears it.
                        Log.w(TAG, "waitResponse: 提前收到响应，但cmdId 不匹配，过期响应？ 继续等待");
                    }
                }

                // The response is read again after await because a matching one may be stored just
                // as the timeout elapses. If id 7 arrives while id 5 is awaited, processResponse
                // nulls it without signalling, the await times out and the result is an error.
                if (response == null) {
                    //最多等待2秒对应的响应
                    boolean waitResult = responseCondition.await(2000, TimeUnit.MILLISECONDS);
                    // A response left for another command is not this request's answer.
                    response = currentResponse != null && currentResponse.getCmdId() == id ? currentResponse : null;
                    if (!waitResult) {
                        //请求响应超时
                        Log.w(TAG, "waitResponse: 等待超时" +
                                "，wait id: " + id + "，response == null ? " + (response == null));
                    } else {
                        Log.d(TAG, "waitResponse: 获取到响应");
                    }
                }
            } finally {
                // Runs on every path, including an interrupted await, so the next wait never sees
                // this request's response or id.
                currentResponse = null;
                waitingRequestId = Integer.MAX_VALUE;

                waitResponseLock.unlock();
            }

            // A null response, from a timeout or a mismatch, becomes a plain Throwable; a response
            // whose isSuccessful() is false becomes FailedResponseThrowable carrying that
            // response.
            if (response == null) {
                //未收到响应，按超时处理
                emitter.onError(new Throwable("超时未接收到响应！"));
            } else {
                if (response.isSuccessful()) {
                    //成功响应
                    emitter.onSuccess(response);
                } else {
                    //失败响应
                    emitter.onError(new FailedResponseThrowable(response));
                }
            }
        }).subscribeOn(waitResponseScheduler);
    }

    /**
     * 通知正在等待同id响应的线程
     */
    private void processResponse(Response response) {

        try {
            waitResponseLock.lock();

            // Stored even when no request is waiting, so a response that arrives before
            // waitResponse takes the lock is found by its early-response check.
            this.currentResponse = response;

            // Integer.MAX_VALUE marks that no request is waiting; in that case the response is
            // only parked.
            if (waitingRequestId != Integer.MAX_VALUE) {
                if (waitingRequestId == response.getCmdId()) {
                    //当且仅当此时有地方在等待响应，且id一致，才通知
                    responseCondition.signal();
                } else {
                    //此时有地方在等待响应，但是收到的响应不是它等的响应
                    Log.w(TAG, "processResponse: 收到的响应cmdId 不匹配，丢弃");
                    // Cleared so the waiting request times out instead of taking a response meant
                    // for another command.
                    currentResponse = null;
                }
            }
        } finally {
            waitResponseLock.unlock();
        }
    }

    public void setOnPacketReceivedListener(OnPacketReceivedListener listener) {
        this.packetReceivedListener = listener;
    }

    /**
     * 更新对额外多同步的限制时长
     */
    private void updateResponseDelay() {
        long currentTime = System.currentTimeMillis();
        long realInterval = currentTime - lastSyncKeyTime;

        if (realInterval > BASE_RESPONSE_DELAY * 2) {
            //此时和上次请求间隔时长很长，所以本次不限制时长
            responseDelay = BASE_RESPONSE_DELAY;
        } else if (realInterval > BASE_RESPONSE_DELAY) {
            //在多的时长上增加必要的延时
            responseDelay += 15;
        } else {
            //在多的时长上增加更多的延时
            responseDelay += BASE_RESPONSE_DELAY + 10;
        }

        if (responseDelay > BASE_RESPONSE_DELAY * 9) {
            Log.w(TAG, "updateResponseDelay: 延时值过大，设定为" + BASE_RESPONSE_DELAY * 9);
            responseDelay = BASE_RESPONSE_DELAY * 9;
        }
        lastSyncKeyTime = currentTime;
    }

    /**
     * 处理从门锁接收到的请求
     */
    private void processReceivedRequest(final ReceivedRequest request) {
        if (request instanceof SyncKeyRequest) {
            SendResponse response = request.getResponse();
            // A failed response here means the key packet from the lock was bad. The lock still
            // gets a success reply built from SyncKeyRequest.success(null), and the listener is
            // not called.
            if (!response.isSuccessful()) {
                //响应不成功，意味着收到的白名单数据包错误
                Log.w(TAG, "processReceivedRequest: 接收到的钥匙数据包错误");
                response = SyncKeyRequest.success(null)
                        .getResponse();

                //仍回复成功响应
                sendResponse(response);
            } else {
                //成功接收到钥匙数据包，成功通知用户接收到data
                sendResponse(response);

                //先回复门锁，再通知监听器

                if (packetReceivedListener != null) {
                    // The reply has already been handed to the writer before the listener sees the
                    // key.
                    packetReceivedListener.onGuestKeySync(((SyncKeyRequest) request).getBleKey());
                } else {
                    Log.w(TAG, "processReceivedRequest: packetReceivedListener == null");
                }
            }
        } else if (request instanceof SyncKeyOverRequest) {
            // The end of key sync needs no reply; only the listener is informed.
            Log.d(TAG, "processReceivedRequest: 接收到同步钥匙结束信号");

            if (packetReceivedListener != null) {
                //这里并不需要回复
                packetReceivedListener.onGuestKeySyncOver();
            } else {
                Log.w(TAG, "processReceivedRequest: packetReceivedListener == null");
            }
        } else {
            // Any other lock-initiated request is answered with the response its own getResponse
            // builds, with no further checks.
            Log.d(TAG, "processRequest: 接收到未知请求，直接响应成功");
            SendResponse response = request.getResponse();
            sendResponse(response);
        }
    }

    private void sendResponse(SendResponse response) {
        // The write is subscribed here and nothing is returned, so a failure is only logged and
        // callers on the receive thread never see it.
        dataWriter.write(() -> response.assembleEncrypted(payloadCrypto))
                .subscribe(() -> {/*响应发送完毕*/},
                        throwable -> Log.w(TAG, "sendResponse: " +
                                "发送响应失败" + throwable.getMessage()));
    }

    private void processNotification(Notification notification) {
        // Notifications are dropped silently when no listener is set.
        if (packetReceivedListener != null) {
            packetReceivedListener.onNotification(notification);
        }
    }

    private void processReceivedPacket(Packet packet) {
        if (packet == null) {
            Log.w(TAG, "processReceivePacket: null packet");

        } else if (packet instanceof Response) {
            //若接收到响应
            processResponse((Response) packet);

        } else if (packet instanceof Notification) {
            //若接收到通知
            processNotification((Notification) packet);

        } else if (packet instanceof ReceivedRequest) {
            //若接收到门锁主动发来的请求
            processReceivedRequest((ReceivedRequest) packet);
        }
    }

    private Packet decodeFrame(byte[] frame, boolean isLengthWrong) {
        // Both decoders decrypt with the current payloadCrypto; only the length handling differs.
        return isLengthWrong
                ? PacketDecoder.decodeWrongLengthFrameEncrypted(frame, payloadCrypto)
                : PacketDecoder.decodeEncrypted(frame, payloadCrypto);
    }

    @Override
    public void onDataReceived(byte[] data) {
        // Message.obj keeps a reference to the array, not a copy, so the caller must not change
        // data after this call.
        Message message = Message.obtain(receiveHandler);
        message.obj = data;
        message.sendToTarget();
    }

    private class FrameHandler extends Handler {

        FrameHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            byte[] data = (byte[]) msg.obj;
            Log.v(TAG, "接收到数据包：" + PacketUtils.bytesToHexStr(data));

            // Always decoded as a normal-length frame; a null result is dropped without any reply.
            Packet packet = decodeFrame(data, false);

            if (packet != null) {
                processReceivedPacket(packet);
            }
        }
    }
}
