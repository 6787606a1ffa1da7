/*
 * Wraps the system image chooser in an RxJava Single that emits the picked image as a Bitmap or an
 * error. Each call to pick builds a fresh instance. On subscription it stores the emitter,
 * registers itself with the activity lifecycle manager and starts the chooser for result from the
 * current activity. The lifecycle manager later delivers onActivityResult; a matching request code
 * leads to decoding the returned content URI and completing the emitter, and success, error or
 * disposal each remove the listener again.
 */
package com.selnonor.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.selnonor.config.GlobalConfig;
import com.selnonor.lifecyle.ActivityLifeListenerImpl;
import com.selnonor.lifecyle.ActivityLifeManager;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.io.IOException;

/**
 * 图片选择器
 *
 */

public class ImagePicker extends ActivityLifeListenerImpl {

    private static final String TAG = "ImagePicker";

    /**
     * Identifies this picker's request so onActivityResult ignores results meant for other
     * callers.
     */
    private static final int REQUEST_PICK_IMAGE = 91056;

    /**
     * Set once per subscription and read when the result arrives; it links the asynchronous
     * activity result back to the subscriber.
     */
    private SingleEmitter emitter;

    private ImagePicker() {

    }

    /**
     * 打开相册选择图片
     */
    public static Single<Bitmap> pick() {
        return new ImagePicker().pickImpl();
    }

    private Single<Bitmap> pickImpl() {
        // Subscription, and with it the chooser launch, is moved to the main thread by the
        // subscribeOn at the end of the chain.
        return Single.create((SingleEmitter<Bitmap> subscriber) -> {
            emitter = subscriber;

            Log.i(TAG, "pickImpl: " + this + ", emitter: " + emitter);
            Activity activity = GlobalConfig.getInstance().getCurrentActivity();
            if (activity != null) {
                // Registration happens before the chooser starts, so the listener is in place when
                // the result comes back.
                ActivityLifeManager.getInstance(null).addListener(this);

                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                Intent chooserIntent = Intent.createChooser(intent, "Pick an image");
                activity.startActivityForResult(chooserIntent, REQUEST_PICK_IMAGE);
            } else {
                Log.w(TAG, "pick: 无法获取当前Activity");
                emitter.onError(new Throwable("出现异常"));
            }
        }).doOnSuccess(new Consumer<Bitmap>() {
            @Override
            public void accept(Bitmap value) throws Exception {
                unregisterLifecycleListener();
            }
        }).doOnDispose(new Action() {
            @Override
            public void run() throws Exception {
                unregisterLifecycleListener();
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                unregisterLifecycleListener();
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    private void unregisterLifecycleListener() {
        ActivityLifeManager.getInstance(null).removeListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK_IMAGE) {

            // A missing or disposed emitter means no subscriber is waiting, so the result is only
            // logged.
            if (emitter == null)
                Log.w(TAG, "onActivityResult: emitter == null");
            else if (emitter.isDisposed())
                Log.w(TAG, "onActivityResult: emitter is disposed");
            else if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                if (uri == null) {
                    emitter.onError(new Throwable("无法获取图片URI"));
                } else {
                    Activity activity = GlobalConfig.getInstance().getCurrentActivity();
                    if (activity == null) {
                        emitter.onError(new Throwable("出现错误"));
                    } else {
                        ContentResolver contentResolver = activity.getContentResolver();
                        Bitmap bitmap = null;
                        try {
                            // The URI is decoded through the current activity's content resolver;
                            // a null bitmap or an IOException each end the Single with an error.
                            bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri);
                            if (bitmap != null) {
                                emitter.onSuccess(bitmap);
                            } else {
                                Log.w(TAG, "onActivityResult: ");
                                emitter.onError(new Throwable("无法解析图片"));
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "onActivityResult: ", e);
                            emitter.onError(new Throwable("无法获取图片"));
                        }
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(TAG, "onActivityResult: 取消选择");
                emitter.onError(new Throwable("取消选择"));
            } else {
                Log.w(TAG, "onActivityResult: resultCode: " + resultCode);
                emitter.onError(new Throwable("未知错误"));
            }
        }
    }
}
