// Stand-in for Google Play services (play-services-location): the activity transitions to be told of.
package com.google.android.gms.location;

import java.util.List;

public class ActivityTransitionRequest {
    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
    }
}
