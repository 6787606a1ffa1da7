package com.selnonor;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.ixreno.ble.BleService;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The React Native host's part under Robolectric: MainActivity (MainApplication starts with it),
 * the services bound as Android would, MainPackage's modules initialized, and the JS side that
 * records every event.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> activityController;
    public final MainActivity activity;
    public final ReactApplicationContext context;
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    /** Each emitted event as {name, data}, in order. */
    public final List<Object[]> events = new CopyOnWriteArrayList<>();

    public Host() {
        // Services are bound before the activity is set up, so bind calls made while MainActivity
        // starts get these binders.
        bind(BleService.class);
        bind(MqttService.class);
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        // The context is resumed with the activity so that modules see a current activity.
        context = new ReactApplicationContext(app);
        context.onHostResume(activity);
        // Emits can arrive from other threads while the test reads, hence the copy-on-write list.
        context.setJSEventEmitter((name, data) -> events.add(new Object[]{name, data}));
        for (NativeModule module : new MainPackage().createNativeModules(context)) {
            modules.put(module.getName(), module);
            // Modules are initialized in MainPackage order. The LinkedHashMap keeps that order,
            // which StartTest checks.
            module.initialize();
        }
        // Work posted during initialize runs before the test's first step.
        ShadowLooper.idleMainLooper();
    }

    public <T> T module(String name) {
        // Unchecked cast: a wrong type fails at the caller's assignment, and an unknown name gives
        // null.
        return (T) modules.get(name);
    }

    public <T extends Service> T bind(Class<T> serviceClass) {
        T service = Robolectric.setupService(serviceClass);
        Intent intent = new Intent(app, serviceClass);
        // Robolectric hands this binder to bindService for an intent equal to this one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
    }

    /** The data of each event of that name, in order. */
    public List<Object> events(String name) {
        List<Object> found = new ArrayList<>();
        for (Object[] event : events) {
            if (name.equals(event[0])) {
                found.add(event[1]);
            }
        }
        return found;
    }

    public void destroy() {
        for (NativeModule module : modules.values()) {
            module.onCatalystInstanceDestroy();
        }
        // As a new process would, the next Host starts after the quit ble_client looper has
        // handled its due messages (the disconnect among them) and ended.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("ble_client".equals(thread.getName())) {
                try {
                    // Each join is capped at 5 s. If the thread has not ended by then, destroy
                    // returns anyway.
                    thread.join(5000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** Lets the fake clock and the main looper run at about real-time pace for ms. */
    public static void run(long ms) {
        // ms is rounded up to whole 10 ms steps, so run(25) advances 30 ms. ms <= 0 runs nothing.
        for (long t = 0; t < ms; t += 10) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                // The real sleep lets threads that use the real clock keep pace with the fake one.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A promise the JS side holds: get() runs the loopers until it is resolved. */
    public static class Result implements Promise {
        /**
         * Volatile because resolve may be called from a thread other than the one in get().
         */
        private volatile boolean resolved;
        private volatile Object value;

        @Override
        public void resolve(Object value) {
            this.value = value;
            resolved = true;
        }

        public Object get() {
            // Waits at most 3000 × 10 ms = 30 s.
            for (int i = 0; i < 3000 && !resolved; i++) {
                run(10);
            }
            if (!resolved) {
                throw new AssertionError("promise not resolved");
            }
            return value;
        }

        public boolean isResolved() {
            return resolved;
        }
    }
}
