// Stand-in for React Native's runtime (RN 0.70): the context that native modules share. It holds the
// current activity, the activity-event listeners, the native modules by name and the JavaScript
// side's modules.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    private static final String TAG = "ReactContext";

    private final CopyOnWriteArrayList<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArrayList<>();
    private final Map<String, NativeModule> mNativeModules = new HashMap<>();
    private final Map<Class<?>, JavaScriptModule> mJSModules = new HashMap<>();
    private Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    /** Starts the activity from the current activity; false when there is none. */
    public boolean startActivityForResult(Intent intent, int code, Bundle bundle) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return false;
        }
        activity.startActivityForResult(intent, code, bundle);
        return true;
    }

    public void addNativeModule(NativeModule module) {
        mNativeModules.put(module.getName(), module);
    }

    public NativeModule getNativeModule(String name) {
        return mNativeModules.get(name);
    }

    public Iterable<NativeModule> getNativeModules() {
        return mNativeModules.values();
    }

    /** Registers the JavaScript side's implementation of a JavaScript module. */
    public <T extends JavaScriptModule> void setJSModule(Class<T> jsInterface, T jsModule) {
        mJSModules.put(jsInterface, jsModule);
    }

    /** The JavaScript side's module; without a registered one, each call is only logged. */
    public <T extends JavaScriptModule> T getJSModule(final Class<T> jsInterface) {
        JavaScriptModule registered = mJSModules.get(jsInterface);
        if (registered != null) {
            return jsInterface.cast(registered);
        }
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
            (proxy, method, args) -> {
                Log.i(TAG, jsInterface.getSimpleName() + "." + method.getName() + Arrays.toString(args));
                return null;
            }));
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
    }

    public void onHostDestroy(Activity activity) {
        if (mCurrentActivity == activity) {
            mCurrentActivity = null;
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
