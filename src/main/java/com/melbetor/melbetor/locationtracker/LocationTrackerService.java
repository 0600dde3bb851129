/*
 * Runs a headless JS task inside a foreground service while tracking is on. startAsync stores the
 * notification config in a static field, registers the start promise with ServiceUtil and then
 * starts the service. onStartCommand shows the notification, starts the "LocationTrackerTask"
 * headless task and InitJSTask, and then resolves that promise. stopAsync registers the stop
 * promise, which onDestroy resolves, or resolves it at once when no service was running. The
 * static config must be set before onStartCommand reads it.
 */
package com.melbetor.melbetor.locationtracker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.melbetor.melbetor.InitJSTask;
import com.melbetor.melbetor.ServiceUtil;

public class LocationTrackerService extends HeadlessJsTaskService {

    public final static String TAG = "LocationTrackerService";
    public final static String PROMISE_START_TAG = "LocationTrackerService:start";
    public final static String PROMISE_STOP_TAG = "LocationTrackerService:stop";

    // Set before the service is started.
    private static NotificationMaker.Config notificationConfig = null;

    private LocationTracker locationTracker;

    public LocationTrackerService() {
    }

    public static void setNotificationConfig(final NotificationMaker.Config notificationConfig) {
        LocationTrackerService.notificationConfig = notificationConfig;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service runs only through start and
        // stop intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Creating Location Tracker service");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        HeadlessJsTaskConfig taskConfig = getTaskConfig(intent);

        try {
            // Must run soon after startForegroundService, or the system stops the app. On an error
            // the start promise is left to its timeout, which rejects it.
            startForeground(NotificationMaker.NOTIFICATION_ID, NotificationMaker.make(this, notificationConfig));
            // The task receives the intent's extras as its data, or an empty map.
            startTask(taskConfig);
            // InitJSTask starts after the headless task; if either throws, the start promise is
            // not resolved.
            InitJSTask.start(this, false);
            // Resolve the start promise.
            ServiceUtil.resolve(PROMISE_START_TAG);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start the foreground task or the HeadlessJSTask.", e);
        }

        Log.i(TAG, "Location Tracker Service starting with startId: " + startId);

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    protected HeadlessJsTaskConfig getTaskConfig(final Intent intent) {
        // Under START_STICKY, the system restarts the service with a null intent, so the extras
        // must be treated as optional.
        Bundle extras = intent == null ? null : intent.getExtras();
        WritableMap data = extras == null ? Arguments.createMap() : Arguments.fromBundle(extras);
        // A timeout of 0 means the headless task has no time limit, and true lets it run while the
        // app is in the foreground.
        return new HeadlessJsTaskConfig("LocationTrackerTask", data, 0, true);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Tracking service destroyed");
        // Resolve the stop promise.
        ServiceUtil.resolve(PROMISE_STOP_TAG);
        super.onDestroy();
    }

    public static void startAsync(final Context context, final NotificationMaker.Config notificationConfig, final Promise promise) {
        // The config is stored before the intent is sent, so onStartCommand reads this call's
        // config and not an earlier one.
        setNotificationConfig(notificationConfig);
        ServiceUtil.addPromise(promise, PROMISE_START_TAG);
        Intent startIntent = new Intent(context, LocationTrackerService.class);
        // On Android O and later this calls startForegroundService, which obliges the service to
        // call startForeground shortly after it starts.
        ContextCompat.startForegroundService(context, startIntent);
    }

    public static void stopAsync(final Context context, final Promise promise) {
        ServiceUtil.addPromise(promise, PROMISE_STOP_TAG);

        // stopService returns false when no instance was running, and then onDestroy will never
        // resolve the registered promise.
        if (!context.stopService(new Intent(context, LocationTrackerService.class))) {
            // There was no service to stop.
            Log.i(TAG, "Resolving stop promise immediately because service wasn't started at all: " + promise);
            ServiceUtil.resolveSinglePromise(promise, LocationTrackerService.PROMISE_STOP_TAG);
        }
    }
}
