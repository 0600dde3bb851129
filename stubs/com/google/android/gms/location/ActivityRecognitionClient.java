// Stand-in for Google Play services (play-services-location): the requests succeed and keep their
// PendingIntent until removed. There is no activity recognition on this host: what the device
// detects is handed to onActivityDetected and onActivityTransitions, which send it to the app as a
// broadcast through the kept PendingIntent, as Play services does.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.io.Serializable;

public class ActivityRecognitionClient {
    private PendingIntent mActivityUpdatesIntent;
    private PendingIntent mTransitionUpdatesIntent;

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        mActivityUpdatesIntent = callbackIntent;
        return new Task<>(null, null);
    }

    public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent callbackIntent) {
        mTransitionUpdatesIntent = callbackIntent;
        return new Task<>(null, null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        mActivityUpdatesIntent = null;
        return new Task<>(null, null);
    }

    public Task<Void> removeActivityTransitionUpdates(PendingIntent callbackIntent) {
        mTransitionUpdatesIntent = null;
        return new Task<>(null, null);
    }

    /** The device detected an activity: the sample goes to the app while it asks for samples. */
    public void onActivityDetected(Context context, ActivityRecognitionResult result) throws PendingIntent.CanceledException {
        send(context, mActivityUpdatesIntent, ActivityRecognitionResult.EXTRA_RESULT, result);
    }

    /** The device saw activity transitions: they go to the app while it asks for transitions. */
    public void onActivityTransitions(Context context, ActivityTransitionResult result) throws PendingIntent.CanceledException {
        send(context, mTransitionUpdatesIntent, ActivityTransitionResult.EXTRA_RESULT, result);
    }

    private static void send(Context context, PendingIntent callbackIntent, String extra, Serializable result)
        throws PendingIntent.CanceledException {
        if (callbackIntent != null) {
            callbackIntent.send(context, 0, new Intent().putExtra(extra, result));
        }
    }
}
