// Stand-in for React Native's runtime (RN 0.70): makes the React context with every package's native
// modules, and passes the activity's lifecycle and results to it. There is no JavaScript engine here.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private ReactApplicationContext mCurrentReactContext;
    private Activity mCurrentActivity;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        mApplication = application;
        mPackages = packages;
    }

    public synchronized ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    /** Makes the React context and its native modules on first use. */
    public synchronized ReactContext getOrCreateReactContext() {
        if (mCurrentReactContext == null) {
            // Built on the caller's thread; React Native's manager builds its context on a
            // background thread.
            ReactApplicationContext context = new ReactApplicationContext(mApplication);
            for (ReactPackage reactPackage : mPackages) {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    context.addNativeModule(module);
                }
            }
            if (mCurrentActivity != null) {
                context.onHostResume(mCurrentActivity);
            }
            mCurrentReactContext = context;
        }
        return mCurrentReactContext;
    }

    public List<ViewManager> getOrCreateViewManagers(ReactApplicationContext catalystApplicationContext) {
        // Each call asks every package for new view managers, unlike React Native's manager, which
        // builds the list once and returns the same list after.
        List<ViewManager> viewManagers = new ArrayList<>();
        for (ReactPackage reactPackage : mPackages) {
            viewManagers.addAll(reactPackage.createViewManagers(catalystApplicationContext));
        }
        return viewManagers;
    }

    public synchronized void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostResume(activity);
        }
    }

    public synchronized void onHostDestroy(Activity activity) {
        if (mCurrentActivity == activity) {
            mCurrentActivity = null;
        }
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostDestroy(activity);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ReactContext context = getCurrentReactContext();
        if (context != null) {
            context.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    synchronized void destroy() {
        if (mCurrentReactContext != null) {
            for (NativeModule module : mCurrentReactContext.getNativeModules()) {
                module.onCatalystInstanceDestroy();
            }
            mCurrentReactContext = null;
        }
    }
}
