// Stand-in for Google Play services (play-services-location): the user entered or left an activity.
package com.google.android.gms.location;

import java.io.Serializable;

/**
 * Serializable in this stub, so it travels inside a Serializable intent extra; Play services'
 * class is Parcelable instead.
 */
public class ActivityTransitionEvent implements Serializable {
    private final int mActivityType;
    private final int mTransitionType;
    private final long mElapsedRealTimeNanos;

    public ActivityTransitionEvent(int activityType, int transitionType, long elapsedRealTimeNanos) {
        mActivityType = activityType;
        mTransitionType = transitionType;
        mElapsedRealTimeNanos = elapsedRealTimeNanos;
    }

    public int getActivityType() {
        return mActivityType;
    }

    public int getTransitionType() {
        return mTransitionType;
    }

    public long getElapsedRealTimeNanos() {
        return mElapsedRealTimeNanos;
    }

    @Override
    public String toString() {
        return "ActivityTransitionEvent [activityType=" + mActivityType + ", transitionType=" + mTransitionType
            + ", elapsedRealTimeNanos=" + mElapsedRealTimeNanos + "]";
    }
}
