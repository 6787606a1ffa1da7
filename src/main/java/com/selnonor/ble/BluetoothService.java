/*
 * Keeps the app running in the foreground while Bluetooth work goes on. start() and stop() are the
 * static entry points. onCreate() takes a partial wake lock and posts an ongoing notification
 * through startForeground(), and onDestroy() releases both. It is a started service only: onBind
 * returns null, so clients cannot bind to it.
 */
package com.selnonor.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.selnonor.R;
import com.selnonor.util.Log;

/**
 * 蓝牙前台服务
 */
public class BluetoothService extends Service {

    private static final String TAG = "BluetoothService";

    private PowerManager.WakeLock mWakeLock;

    static void start(Context context) {
        Log.d(TAG, "start: ");
        Intent intent = new Intent(context, BluetoothService.class);
        // From Android O a background start must use startForegroundService, which obliges the
        // service to call startForeground shortly after; onCreate does so.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    static void stop(Context context) {
        Log.d(TAG, "stop: ");
        Intent intent = new Intent(context, BluetoothService.class);
        context.stopService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 获取wakeLock, 30分钟过期
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                "wakeup: Sample Bluetooth");
        // 30 * 60 * 1000 = 1,800,000 ms; the timeout releases the lock by itself if onDestroy is
        // never reached.
        mWakeLock.acquire(30 * 60 * 1000L);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.mipmap.logo);
        builder.setAutoCancel(false);
        builder.setContentTitle(getResources().getString(R.string.app_name));
        builder.setContentText("正在运行...");
        builder.setWhen(System.currentTimeMillis());
        // Android O and later need a channel for the notification; creating "primary" again on a
        // later start reuses the existing channel with that id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("primary", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(channel);
            builder.setChannelId("primary");
        }
        Notification notification = builder.build();
        // This assignment leaves FLAG_NO_CLEAR as the only flag, so clearing all notifications
        // does not remove this one.
        notification.flags = Notification.FLAG_NO_CLEAR;
        startForeground(728737, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // release wakeLock; once its 30-minute timeout has passed it is no longer held
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        // Passing true also removes the notification posted in onCreate.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
