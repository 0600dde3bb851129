// Stand-in for Google Play services (play-services-location): activity transitions, carried to the
// app as an extra of the broadcast its PendingIntent sends.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable in this stub, and extractResult casts the Serializable extra back; Play services'
 * result is Parcelable, not Serializable.
 */
public class ActivityTransitionResult implements Serializable {
    static final String EXTRA_RESULT = "com.google.android.gms.location.EXTRA_ACTIVITY_TRANSITION_RESULT";

    private final ArrayList<ActivityTransitionEvent> mTransitionEvents;

    public ActivityTransitionResult(List<ActivityTransitionEvent> transitionEvents) {
        mTransitionEvents = new ArrayList<>(transitionEvents);
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_RESULT);
    }

    public static ActivityTransitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityTransitionResult) intent.getSerializableExtra(EXTRA_RESULT) : null;
    }

    public List<ActivityTransitionEvent> getTransitionEvents() {
        return mTransitionEvents;
    }

    @Override
    public String toString() {
        return "ActivityTransitionResult " + mTransitionEvents;
    }
}
