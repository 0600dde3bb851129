// Stand-in for Google Play services (play-services-base): a failure that the user can fix on the
// screen its resolution opens.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ResolvableApiException extends Exception {
    private final PendingIntent mResolution;

    public ResolvableApiException(PendingIntent resolution) {
        mResolution = resolution;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
