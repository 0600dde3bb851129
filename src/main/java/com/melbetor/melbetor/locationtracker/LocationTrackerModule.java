/*
 * Exposes location tracking to JavaScript as React Native methods, and each method posts its work
 * to the UI thread with UiThreadUtil.runOnUiThread because LocationTracker is meant to be called
 * only there. The constructor wires a LocationProviderTracker, whose changes become
 * "providerchange" events, and a LocationTracker, whose results become "locations" events, both
 * sent through sendEvent. startTracking starts the tracker and the provider tracker before it
 * starts the foreground service, and that service settles the promise. stopTracking undoes this
 * through _stopTracking. getCurrentPosition and resetOdometer make the same LocationTracker call
 * and differ only in the odometer flag.
 */
package com.melbetor.melbetor.locationtracker;

import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * This module tracks the device's location:
 * <p>
 * 1. Location updates through the LocationTracker (FusedLocationClient), including an odometer
 * that can be reset.
 * <p>
 * 2. A foreground service with a notification that keeps the tracking running.
 * <p>
 * Location and provider changes are emitted to the JavaScript layer as events.
 */
public class LocationTrackerModule extends ReactContextBaseJavaModule {

    /**
     * getCurrentPosition returns a cached location younger than this (30 s) without asking for a
     * new fix.
     */
    private static final long LOCATION_MAX_AGE_MS = 30000l;

    /**
     * A fresh single fix must arrive within this many milliseconds, or the promise is rejected
     * with ERR_TIMEOUT.
     */
    private static final long LOCATION_TIMEOUT_MS = 30000l;

    private final LocationTracker mLocationTracker;
    private final LocationProviderTracker mLocationProviderTracker;
    private final LocationSettings mLocationSettings;

    LocationTrackerModule(ReactApplicationContext context) {
        super(context);

        // The provider tracker is created and started here, so provider change events can reach
        // JavaScript before startTracking is called.
        mLocationProviderTracker = new LocationProviderTracker(context, new LocationProviderTracker.ChangeCallback() {
            @Override
            public void onChange(LocationProviderTracker.ProviderState state) {
                sendEvent("providerchange", state.dump());
            }
        });
        mLocationProviderTracker.start();

        // Each location is converted with dump(), and an event is sent only when the result holds
        // at least one location.
        mLocationTracker = new LocationTracker(context, new RichLocationCallback() {
            @Override
            public void onLocationResult(RichLocationResult result) {
                WritableArray locs = new WritableNativeArray();

                for (RichLocation loc : result.getLocations()) {
                    locs.pushMap(loc.dump());
                }

                if (locs.size() > 0) {
                    sendEvent("locations", locs);
                }
            }
        });

        mLocationSettings = new LocationSettings(context, mLocationProviderTracker);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Passing null makes _stopTracking stop the service directly, because there is no
        // JavaScript promise to settle during teardown.
        _stopTracking(null);
        mLocationProviderTracker.stop();
        super.onCatalystInstanceDestroy();
    }

    @Override
    public String getName() {
        return "LocationTracker";
    }

    @ReactMethod
    public void startTracking(final ReadableMap serviceConfig, final Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If start throws, for example when fine location permission is missing, the
                    // provider tracker and the service are not started and the promise is rejected
                    // with the exception.
                    mLocationTracker.start();
                    mLocationProviderTracker.start();
                } catch (LocationTrackerException e) {
                    promise.reject(e);
                    return;
                }

                // The promise is not resolved here: the service resolves it in onStartCommand once
                // startForeground has run.
                LocationTrackerService.startAsync(getReactApplicationContext(),
                        NotificationMaker.Config.fromReadableMap(serviceConfig), promise);
            }
        });
    }

    @ReactMethod
    public void stopTracking(final Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _stopTracking(promise);
            }
        });
    }


    /**
     * Location updates stop first. With a promise, the service stop is tracked so the promise
     * resolves in onDestroy, or at once if no service was running. Without one, the service is
     * simply asked to stop.
     */
    private void _stopTracking(final Promise promise) {
        mLocationTracker.stop();
        Context ctx = this.getReactApplicationContext();

        if (promise == null) {
            ctx.stopService(new Intent(ctx, LocationTrackerService.class));
        } else {
            LocationTrackerService.stopAsync(ctx, promise);
        }
    }

    @ReactMethod
    public void checkAndAlertSettings(final String translationsJsonString, final Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The tracker's continuous request is passed so that the settings check covers
                // what tracking will actually ask for.
                mLocationSettings.checkAndAlertSettings(promise, mLocationTracker.getLocationRequest(),
                        translationsJsonString);
            }
        });
    }

    @ReactMethod
    public void getCurrentPosition(final Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLocationTracker.getCurrentPosition(promise, LOCATION_TIMEOUT_MS, LOCATION_MAX_AGE_MS, false);
            }
        });
    }

    @ReactMethod
    public void resetOdometer(final Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The true flag clears the odometer's reference location before the result is
                // built, so no distance is added to the returned fix, and it becomes the new
                // starting point if its accuracy is within 100 m.
                mLocationTracker.getCurrentPosition(promise, LOCATION_TIMEOUT_MS, LOCATION_MAX_AGE_MS, true);
            }
        });
    }


    @ReactMethod
    public void getProviderState(final Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LocationProviderTracker.ProviderState state = mLocationProviderTracker.getState();
                // When no provider state is known yet, the promise resolves with null instead of
                // rejecting.
                promise.resolve(state == null ? null : state.dump());
            }
        });
    }

    // Events helpers.

    /**
     * Sends an event to JavaScript.
     */
    private void sendEvent(String eventName, Object params) {
        getReactApplicationContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
    }

    /**
     * These methods are empty because events go out through RCTDeviceEventEmitter whatever the
     * listener count; the JavaScript NativeEventEmitter still calls these methods.
     */
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(Integer count) {
    }
}
