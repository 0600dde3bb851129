// Stand-in for Google Play services (play-services-location): an activity sample, carried to the
// app as an extra of the broadcast its PendingIntent sends.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;

public class ActivityRecognitionResult implements Serializable {
    static final String EXTRA_RESULT = "com.google.android.gms.location.EXTRA_ACTIVITY_RECOGNITION_RESULT";

    /**
     * Only the most probable activity is held here, whereas the real result also lists every
     * probable activity with its confidence.
     */
    private final DetectedActivity mMostProbableActivity;
    private final long mTime;
    private final long mElapsedRealtimeMillis;

    public ActivityRecognitionResult(DetectedActivity mostProbableActivity, long time, long elapsedRealtimeMillis) {
        mMostProbableActivity = mostProbableActivity;
        mTime = time;
        mElapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_RESULT);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_RESULT) : null;
    }

    public DetectedActivity getMostProbableActivity() {
        return mMostProbableActivity;
    }

    public long getElapsedRealtimeMillis() {
        return mElapsedRealtimeMillis;
    }

    @Override
    public String toString() {
        return "ActivityRecognitionResult [activity=" + mMostProbableActivity + ", time=" + mTime
            + ", elapsedRealtimeMillis=" + mElapsedRealtimeMillis + "]";
    }
}
