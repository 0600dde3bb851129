/*
 * Runs the headless JS task named InitJSTask inside an Android service. The service runs either as
 * a foreground service with a low-priority ongoing notification or as a plain service. start
 * records the JS start time in MainActivity's preferences, puts the foreground flag into the
 * intent and takes a wake lock. onStartCommand then promotes the service to the foreground when
 * that flag is set, and passes the config from getTaskConfig to startTask. The same flag is copied
 * into the data the JS task receives, so JS can tell which mode it runs in.
 */
package com.melbetor.melbetor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class InitJSTask extends HeadlessJsTaskService {
    
    private static final String TAG = "InitJSTask";

    private static final String FOREGROUND_KEY = "isForeground";
    
    private static final String CHANNEL_ID = "OPTIMO_INIT";
    private static final int NOTIFICATION_ID = 6446;

    public static void start(Context context, boolean isForegroundTask) {
        if (context == null) {
            Log.e(TAG, "Tried to start but context was null.");
            return;
        }

        // Record the JS start time so that `broadcastActivationKeyIfOk`
        // may deliver a stored activation key.
        MainActivity.announceJsStarted(context);

        Intent intent = new Intent(context, InitJSTask.class);
        intent.putExtra(FOREGROUND_KEY, isForegroundTask);
        if (isForegroundTask) {
            // On Android 8 and later, a service started this way must call startForeground shortly
            // after starting. onStartCommand does this whenever isForegroundIntent is true, which
            // holds for intents built here with true.
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
        // The wake lock is taken from the caller's context before the service is created, so the
        // device can stay awake until the headless task is running.
        HeadlessJsTaskService.acquireWakeLockNow(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HeadlessJsTaskConfig taskConfig = getTaskConfig(intent);
        try {
            // A null intent, as when the system recreates this sticky service, also counts as
            // foreground here.
            if (isForegroundIntent(intent)) {
                Notification notification = makeNotification();
                startForeground(NOTIFICATION_ID, notification);
            }
            startTask(taskConfig);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start.", e);
        }
        Log.d(TAG, "Started.");
        // START_STICKY asks the system to recreate the service after it is killed. The intent
        // passed then is null, and both getTaskConfig and isForegroundIntent handle that.
        return START_STICKY;
    }

    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        Bundle extras = null == intent ? null : intent.getExtras();
        // All intent extras pass through to JS. With no intent or no extras, the task gets an
        // empty map.
        WritableMap data = null == extras ? Arguments.createMap() : Arguments.fromBundle(extras);
        // This overwrites any passed value, so isForeground is always present: true for a null
        // intent or a missing extra.
        data.putBoolean(InitJSTask.FOREGROUND_KEY, isForegroundIntent(intent));
        // The arguments are the JS task name, its data, a timeout of 0 (no timeout) and true (the
        // task may run while the app is in the foreground).
        return new HeadlessJsTaskConfig("InitJSTask", data, 0, true);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Task destroyed.");
        super.onDestroy();
    }

    private boolean isForegroundIntent(Intent intent) {
        // A missing extra defaults to true, so only an explicit false gives a background service.
        return null == intent || intent.getBooleanExtra(FOREGROUND_KEY, true);
    }

    private Notification makeNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int pendingFlags = 0;
        // From Android 12 a PendingIntent must state its mutability. Older versions get no flags.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            pendingFlags = PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, pendingFlags);
        // The channel is created on every call. Creating a channel whose ID already exists does
        // not add a second one.
        return new NotificationCompat.Builder(this, createNotificationChannel())
            .setContentTitle("Checking duty status ...")
            .setSmallIcon(getResources().getIdentifier("drawable/notification_icon", "drawable", getPackageName()))
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
    }

    /**
     * Both branches return the same ID, so the builder always gets a channel ID even where
     * channels do not exist.
     */
    private String createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Notification channels only exist from Android 8 on.
            return CHANNEL_ID;
        }
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Duty status check", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.channel_description));
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
        return CHANNEL_ID;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind. The service is only started.
        return null;
    }

}
