/*
 * Plays the JS runtime in Robolectric tests. It registers itself as the AppRegistry and device
 * event emitter JS modules of the app's React context, so native calls to run the app, start a
 * headless task or emit an event land in its calls and events lists. A static service registry
 * stands in for Android: idle() turns the app's recorded startService and stopService intents into
 * created, started and destroyed services. Result stands in for a JS promise and can be settled
 * only once. Each test calls load() first, because load() resets that registry.
 */
package com.melbetor.melbetor;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.appregistry.AppRegistry;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The JavaScript side of the app, as tests and the start example play it: it loads into the app's
 * React context, takes native modules by their JS names and records what the native side hands it.
 */
public class JsSide implements AppRegistry, DeviceEventManagerModule.RCTDeviceEventEmitter {
    public final ReactContext context;
    /**
     * Entries read "runApplication key params" or "startHeadlessTask key data", in call order.
     * Tests compare the map's toString form, e.g. {isForeground=true}.
     */
    public final List<String> calls = new ArrayList<>();
    /**
     * Each entry is {event name, raw data}; events(name) filters them and converts the data.
     */
    public final List<Object[]> events = new ArrayList<>();

    /** The services Android runs, by class name, and how many service starts it has handled. */
    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
    /**
     * How far idle() has got through the app's started-service list; it doubles as the startId
     * passed to each start.
     */
    private static int sStartsHandled;

    private JsSide(ReactContext context) {
        this.context = context;
    }

    /** Loads into the running app's React context, making it if the app has none yet. */
    public static JsSide load() {
        ReactApplication app = (ReactApplication) RuntimeEnvironment.getApplication();
        // Robolectric gives each test a fresh application with an empty started-service list, so
        // the index goes back to 0 and services from an earlier test are dropped.
        sServices.clear();
        sStartsHandled = 0;
        JsSide js = new JsSide(app.getReactNativeHost().getReactInstanceManager().getOrCreateReactContext());
        // Registering this object for both JS module interfaces routes the native side's calls to
        // those modules here.
        js.context.setJSModule(AppRegistry.class, js);
        js.context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, js);
        return js;
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        // The cast is unchecked, so T is whatever the caller assigns to, and a wrong type fails
        // with ClassCastException at the caller.
        return (T) context.getNativeModule(name);
    }

    @Override
    public void runApplication(String appKey, WritableMap appParameters) {
        calls.add("runApplication " + appKey + " " + appParameters);
    }

    @Override
    public void startHeadlessTask(int taskId, String taskKey, WritableMap data) {
        calls.add("startHeadlessTask " + taskKey + " " + data);
    }

    @Override
    public void emit(String eventName, Object data) {
        events.add(new Object[] {eventName, data});
    }

    /** The data of the events with this name, as plain Java values. */
    public List<Object> events(String name) {
        List<Object> result = new ArrayList<>();
        for (Object[] event : events) {
            if (event[0].equals(name)) {
                // The event data is converted with toJava, so tests compare plain Java values.
                result.add(toJava(event[1]));
            }
        }
        return result;
    }

    public static Object toJava(Object value) {
        return JavaOnlyMap.toJavaValue(value);
    }

    public static ReadableMap map(String... keysAndValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        // Arguments alternate key, value: map("a", "1", "b", "2") gives {a=1, b=2}. With an odd
        // count, the last key has no value and the lookup of i + 1 throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The running instance of a service that Android started. */
    public static <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> service = sServices.get(serviceClass.getName());
        // Null if Android has not started this service since load(), or if it has since been
        // stopped and destroyed.
        return service == null ? null : serviceClass.cast(service.get());
    }

    /** Runs what is due on the main looper, and Android's part: the services started and stopped. */
    @SuppressWarnings("unchecked")
    public static void idle() {
        // The first idle runs posted work, which may call startService or stopService.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());
        // Only starts past the handled index are processed, so each recorded start intent is
        // delivered exactly once, even across many idle() calls.
        for (; sStartsHandled < android.getAllStartedServices().size(); sStartsHandled++) {
            Intent intent = android.getAllStartedServices().get(sStartsHandled);
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = sServices.get(name);
            // The first start of a class creates the service with onCreate; later starts reuse it,
            // as Android does while a service lives.
            if (service == null) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    // An intent naming a class the test classpath lacks fails the test.
                    throw new AssertionError(e);
                }
                sServices.put(name, service);
            }
            // startCommand runs onStartCommand with this intent and the running index as startId.
            service.withIntent(intent).startCommand(0, sStartsHandled);
        }
        // Each stop destroys the service and forgets it, so the next start makes a new instance;
        // stops for services never created here are ignored.
        for (Intent stopped; (stopped = android.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = sServices.remove(stopped.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        // The second idle runs work the services posted while being started or stopped.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A promise as the JavaScript side holds it. */
    public static class Result implements Promise {
        public boolean settled;
        public Object value;
        public String code;
        public String message;

        @Override
        public void resolve(Object value) {
            // The value is converted as it is stored, so value and map() hold plain Java types.
            settle(toJava(value), null, null);
        }

        @Override
        public void reject(String code, String message) {
            settle(null, code, message);
        }

        @Override
        public void reject(String code, Throwable throwable) {
            settle(null, code, throwable.getMessage());
        }

        @Override
        public void reject(Throwable throwable) {
            // With only a throwable, its message serves as both code and message, so toString
            // reads "rejected m: m".
            settle(null, throwable.getMessage(), throwable.getMessage());
        }

        private void settle(Object value, String code, String message) {
            // Settling a second time throws, which catches native code that answers one promise
            // twice.
            if (settled) {
                throw new IllegalStateException("Promise settled twice");
            }
            this.settled = true;
            this.value = value;
            this.code = code;
            this.message = message;
        }

        /** Runs the main looper until the promise settles, or fails. */
        public Result await() {
            // Up to 100 rounds of idle plus a 20 ms sleep, about two seconds in all; the sleeps
            // give other threads time to settle the promise.
            for (int i = 0; i < 100 && !settled; i++) {
                idle();
                if (!settled) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            if (!settled) {
                throw new AssertionError("Promise not settled");
            }
            return this;
        }

        @SuppressWarnings("unchecked")
        public Map<String, Object> map() {
            // Valid only when the value is a HashMap; any other value throws ClassCastException.
            return (HashMap<String, Object>) value;
        }

        @Override
        public String toString() {
            // Example: after reject("E_X", "bad") this gives "rejected E_X: bad".
            return code == null ? "resolved " + value : "rejected " + code + ": " + message;
        }
    }
}
