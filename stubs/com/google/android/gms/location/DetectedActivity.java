// Stand-in for Google Play services (play-services-location): an activity the user is doing, with
// the confidence (0-100) in it.
package com.google.android.gms.location;

import java.io.Serializable;

/**
 * Serializable in this stub, unlike Play services, whose DetectedActivity is Parcelable.
 */
public class DetectedActivity implements Serializable {
    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int UNKNOWN = 4;
    public static final int TILTING = 5;
    public static final int WALKING = 7;
    public static final int RUNNING = 8;

    private final int mType;
    private final int mConfidence;

    public DetectedActivity(int activityType, int confidence) {
        mType = activityType;
        mConfidence = confidence;
    }

    public int getType() {
        return mType;
    }

    public int getConfidence() {
        return mConfidence;
    }

    @Override
    public String toString() {
        return "DetectedActivity [type=" + mType + ", confidence=" + mConfidence + "]";
    }
}
