// Stand-in for Google Play services (play-services-location): the requests succeed and keep their
// PendingIntent until removed. With no activity recognition on this host, results reach the app
// only when something sends a broadcast through that PendingIntent (see ActivityRecognitionResult
// and ActivityTransitionResult).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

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
}
