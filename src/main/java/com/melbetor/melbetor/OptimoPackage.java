/*
 * Hands React Native seven native modules and no view managers. Every module is built with the
 * same application context. MainApplication adds this package to its host's list, and AppStartTest
 * looks the modules up by their JS names.
 */
package com.melbetor.melbetor;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.melbetor.melbetor.linking.OptimoLinking;
import com.melbetor.melbetor.permissions.OptimoPermissions;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the app's native modules, all but the location tracker's (see LocationTrackerPackage).
 */
public class OptimoPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList returns a fixed-size list, so a new module belongs here as one more
        // constructor call taking the context.
        return Arrays.<NativeModule>asList(
            new InitJSModule(reactContext),
            new OptimoIntl(reactContext),
            new OptimoLicensing(reactContext),
            new OptimoImage(reactContext),
            new PlayServicesModule(reactContext),
            new OptimoLinking(reactContext),
            new OptimoPermissions(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // This package adds no custom views, so it supplies no view managers.
        return Collections.emptyList();
    }
}
