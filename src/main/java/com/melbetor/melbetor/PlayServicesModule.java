/*
 * Reports to JavaScript whether Google Play services are usable, as one of three status codes that
 * are also exported as constants. When the user can resolve the problem and an activity is
 * showing, it first opens the Play services error dialog.
 */
package com.melbetor.melbetor;

import android.app.Activity;
import android.app.Dialog;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.Map;

public class PlayServicesModule extends ReactContextBaseJavaModule {
    private static final int STATUS_OK = 0;
    private static final int STATUS_FIXABLE = 1;
    private static final int STATUS_NOT_FIXABLE = 2;
    /**
     * Request code passed to getErrorDialog for the resolution activity it starts.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public PlayServicesModule(ReactApplicationContext c) {
        super(c);
    }

    @Override
    public String getName() {
        return "PlayServicesModule";
    }

    @Override
    public Map<String, Object> getConstants() {
        final HashMap<String, Object> constants = new HashMap<>();
        constants.put("STATUS_OK", STATUS_OK);
        constants.put("STATUS_FIXABLE", STATUS_FIXABLE);
        // JavaScript reads the not-fixable code under the key STATUS_NON_FIXABLE.
        constants.put("STATUS_NON_FIXABLE", STATUS_NOT_FIXABLE);
        return constants;
    }

    @ReactMethod
    public void checkAvailability(final Promise promise) {
        final ReactApplicationContext context = getReactApplicationContext();
        final Activity activity = getCurrentActivity();
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        final int resultCode = googleAPI.isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS) {
            promise.resolve(STATUS_OK);
            return;
        }

        if (!googleAPI.isUserResolvableError(resultCode)) {
            promise.resolve(STATUS_NOT_FIXABLE);
            return;
        }

        if (activity != null) {
            // Fire fixing dialog before notifying JS code
            final Dialog d = googleAPI.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
            // Non-cancelable, so back presses and outside taps can't dismiss it.
            d.setCancelable(false);
            d.show();
        }
        // Resolves straight away without waiting for the dialog, including when no activity exists
        // and no dialog was shown.
        promise.resolve(STATUS_FIXABLE);
    }
}
