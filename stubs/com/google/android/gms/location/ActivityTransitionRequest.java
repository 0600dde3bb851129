// Stand-in for Google Play services (play-services-location): the activity transitions to be told of.
package com.google.android.gms.location;

import java.util.List;

public class ActivityTransitionRequest {
    private final List<ActivityTransition> mTransitions;

    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        mTransitions = transitions;
    }
}
