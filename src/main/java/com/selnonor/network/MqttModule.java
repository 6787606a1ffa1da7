/*
 * Bridges one MQTT client to React Native JavaScript. JS builds and connects it with creatClient,
 * manages topics with subscribe and unsub, and tears it down with disConnected. Connect results,
 * reconnects, lost connections, incoming messages and errors all go back to JS as "mqtt_event"
 * device events carrying an "event" string and a "message" value. The client, its options and the
 * last teardown token are shared across calls. A replacement client connects only after the
 * earlier teardown has ended, and each connect attempt first checks the network and retries every
 * 3 s while none is available.
 */
package com.selnonor.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Implementing MqttCallbackExtended lets creatClient register this module with setCallback, so
 * broker-side events (connectComplete, connectionLost, messageArrived) arrive in the overrides
 * below.
 */
public class MqttModule extends ReactContextBaseJavaModule implements MqttCallbackExtended{

    /**
     * The one active client: null before the first creatClient and again after disConnected, which
     * is why subscribe, unsub, disConnected and doClientConnection check it before use.
     */
    private MqttAndroidClient mqttAndroidClient;
    /**
     * Built together with the client and reused by every doClientConnection attempt, including the
     * delayed retries; it is replaced only when a new client is built.
     */
    private MqttConnectOptions mqttConnectOptions;
    // The last disConnected() teardown. Its end would clear a new client with the same url and
    // clientId, so a client built meanwhile connects only once it has ended.
    private IMqttToken disconnectToken;
    /**
     * Used both for the application context that Android services need and as the target of
     * sendEvent.
     */
    private ReactApplicationContext context;

    public MqttModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @Override
    public String getName() {
        // JS reaches this module under this name, not the class name.
        return "MQTTModule";
    }

    @ReactMethod
    public void creatClient(String url,String clientId,Boolean useSsl,String userName,String passWord){
        Log.i("@@@:", "creatClient: "+url+clientId);
        // The client and options are built only on the first call. Later calls reuse them and
        // ignore the new url, clientId and credentials until disConnected() has cleared the
        // client, as a call while connected does.
        if (mqttAndroidClient == null) {
            mqttAndroidClient = new MqttAndroidClient(context.getApplicationContext(), url, clientId,new MemoryPersistence());
            mqttAndroidClient.setCallback(this);
            mqttConnectOptions = new MqttConnectOptions();
            // With cleanSession false the broker keeps this clientId's subscriptions and queued
            // messages across reconnects, while MemoryPersistence keeps client-side state only for
            // the life of the process.
            mqttConnectOptions.setCleanSession(false);
            mqttConnectOptions.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);

            //设置ssl
            if(useSsl){
                mqttConnectOptions.setUserName(userName);
                mqttConnectOptions.setPassword(passWord.toCharArray());
                mqttConnectOptions.setSocketFactory(HttpClientSslHelper.getSslContextByCustomTrustManager(context.getApplicationContext()).getSocketFactory());
            }
        }

        // Calling this while connected tears the link down, then builds a new client from these
        // arguments, which connects once the teardown has ended.
        if(mqttAndroidClient.isConnected()){
            Log.i("@@@:", "disConnected: "+url+clientId);
            //如果已连接，断开原来的连接
            this.disConnected();
            // disConnected has just set the client to null, so this call builds a new client from
            // the new arguments. That client is not connected, so the recursion stops after one
            // level, and while the teardown is still running its connect comes from the disconnect
            // listener.
            this.creatClient(url,clientId,useSsl,userName,passWord);
        }else if(disconnectToken == null || disconnectToken.isComplete()){
            Log.i("@@@:", "doClientConnection: "+url+clientId);
            this.doClientConnection();
        }
    }

    /**
     *  断开服务器连接
     */
    @ReactMethod
    public void disConnected() {
        try {
            if (mqttAndroidClient != null) {
                //取消连接
                Log.i("@@@:", "disConnected 断开连接");
                // close() runs before disconnect() here: a connected client refuses close() and
                // disconnect() then ends the link, while a close() after disconnect() would throw,
                // as the service has dropped the client by then.
                mqttAndroidClient.close();
                // Once the teardown has ended, a client built meanwhile by creatClient connects.
                disconnectToken = mqttAndroidClient.disconnect(null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        // Works on whatever client the field holds by then, so it connects a
                        // client built since the teardown, or does nothing if none was built.
                        doClientConnection();
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        doClientConnection();
                    }
                });
                // Cleared at once rather than when the token ends, so a creatClient that follows
                // builds a fresh client instead of reusing the closing one.
                mqttAndroidClient = null;

            }
        } catch (Exception e) {
            // A failed teardown also drops the client so the next creatClient starts fresh;
            // disconnectToken is left as it was.
            mqttAndroidClient = null;
            WritableMap retMap = Arguments.createMap();
            retMap.putString("event", "error");
            retMap.putString("message", "Can\'t disconnect");
            sendEvent(context,"mqtt_event",retMap);
        }
    }

    /**
     *  连接服务器
     */
    @ReactMethod
     private  void doClientConnection() {
        // When the network check fails, isNetworkAvailable() itself schedules a retry in 3 s. The
        // retry repeats every 3 s until a network appears or the client is cleared.
        if (mqttAndroidClient != null && !mqttAndroidClient.isConnected() && this.isNetworkAvailable()) {
            try {
                mqttAndroidClient.connect(mqttConnectOptions, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {

                        Log.i("@@@:", "connect连接成功: " + asyncActionToken.getException());
                        // Buffer options are applied after each successful connect: up to 100
                        // outgoing messages are held in memory while disconnected, and since
                        // oldest messages are not deleted, publishes beyond that are refused
                        // rather than displacing earlier ones.
                        DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                        disconnectedBufferOptions.setBufferEnabled(true);
                        disconnectedBufferOptions.setBufferSize(100);
                        disconnectedBufferOptions.setPersistBuffer(false);
                        disconnectedBufferOptions.setDeleteOldestMessages(false);
                        mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);
                        // The first connect is reported here; connectComplete only reports
                        // reconnects, so JS gets one "connect" event per connection.
                        WritableMap retMap = Arguments.createMap();
                        retMap.putString("event", "connect");
                        retMap.putString("message", "connected");
                        sendEvent(context,"mqtt_event",retMap);

                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.i("@@@:", "connect连接失败: " + exception.getMessage()+exception.getLocalizedMessage());
                        WritableMap retMap = Arguments.createMap();
                        retMap.putString("event", "error");
                        retMap.putString("message", "connection failure");
                        sendEvent(context,"mqtt_event",retMap);
                    }
                });
            } catch (MqttException ex) {
                Log.i("@@@:", "连接失败: "+ex.getMessage());
                ex.printStackTrace();
                WritableMap retMap = Arguments.createMap();
                retMap.putString("event", "error");
                retMap.putString("message", "Can\'t create connection");
                sendEvent(context,"mqtt_event",retMap);
            }
        }
    }

    /**
     *  订阅主题
     */
    @ReactMethod
    public void subscribe(String topic) {
        // Without a connected client (none yet, or cleared by disConnected()) there is nothing to
        // subscribe on.
        if (mqttAndroidClient == null || !mqttAndroidClient.isConnected()) {
            return;
        }
        try {
            // Subscribes at QoS 0; the outcome is only logged and JS gets no event for it.
            mqttAndroidClient.subscribe(topic, 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.i("@@@:", "subscribe连接成功: " + asyncActionToken);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.i("@@@:", "subscribe连接失败: " + exception);
                }
            });

        } catch (MqttException ex) {
            Log.i("@@@:", "subscribeMessage: "+ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     *  取消订阅
     */
    @ReactMethod
    public void unsub(String topic){
        Log.i("@@@:", "unsubscribe: "+topic);
        try {
            // A null or empty topic is skipped; any exception from unsubscribe is printed and JS
            // is not told.
            if (mqttAndroidClient != null && !TextUtils.isEmpty(topic)){
                mqttAndroidClient.unsubscribe(topic);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Emits through RCTDeviceEventEmitter, so JS must listen on DeviceEventEmitter for the event
     * name; params may be null.
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           @Nullable WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * 判断手机网络是否可用
     * @return true 可用 false 不可用
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network must exist and report available; otherwise the method returns false
        // and also schedules a retry as a side effect.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        boolean stateValue = false;
        if (info != null && info.isAvailable()) {
            String name = info.getTypeName();
            Log.i("@@@:", "当前网络名称：" + name);
            stateValue = true;
        } else {
            Log.i("@@@:", "没有可用网络");
            stateValue = false;
            // new Handler() binds to the looper of the calling thread, so the retry runs on that
            // thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The retry goes back through doClientConnection, which checks client,
                    // connection and network again, so the loop stops once the client is gone,
                    // connected or the network is back.
                    doClientConnection();
                }
            }, 3000);

        }
        return stateValue;
    }

    @Override
    public void connectComplete(boolean reconnect,String serverURI) {
        //连接完成
        Log.i("@@@:", "connectComplete:" + reconnect);
        // reconnect is false for the first connection, which doClientConnection's onSuccess
        // already reports.
        if(reconnect){
            WritableMap retMap = Arguments.createMap();
            retMap.putString("event", "connect");
            retMap.putString("message", "connected");
            sendEvent(context,"mqtt_event",retMap);
        }

    }

    @Override
    public void connectionLost(Throwable cause) {
        //失去连接
        Log.i("@@@:", "connectionLost");
        // Only notifies JS; nothing here reconnects after a lost connection.
        WritableMap retMap = Arguments.createMap();
        retMap.putString("event", "connectionLost");
        retMap.putString("message","Connection to lost!");
        sendEvent(context,"mqtt_event",retMap);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        //消息到达，返回消息内容
        WritableMap dataMap = Arguments.createMap();
        // The payload is decoded with the platform default charset, and the topic is not passed
        // on: JS receives only the text under message.data.
        dataMap.putString("data", new String(message.getPayload()));
        WritableMap retMap = Arguments.createMap();
        retMap.putString("event", "message");
        retMap.putMap("message", dataMap);
        sendEvent(context,"mqtt_event",retMap);
    }

    /**
     * Left empty, as nothing in this module publishes messages.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
