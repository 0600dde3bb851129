package com.melbetor.melbetor.locationtracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/**
 * Checks that location is on with GPS. It asks the user through the Play services dialog and then
 * the system settings screen, and settles one pending promise with the outcome.
 */
public class LocationSettings {

  private static final String TAG = "LocationSettings";
  private static final int REQUEST_LOCATION_DIALOG = 4913;
  /**
   * The two request codes must differ so onActivityResult can tell the dialog's result from the
   * settings screen's.
   */
  private static final int REQUEST_LOCATION_SETTINGS = REQUEST_LOCATION_DIALOG + 1;

  private final BaseActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
      if (requestCode == REQUEST_LOCATION_DIALOG) {
        // The result code is not examined. Whatever the user chose, the provider state is checked
        // again.
        handleLocationDialog();
      } else if (requestCode == REQUEST_LOCATION_SETTINGS) {
        handleLocationSettings();
      }
    }

    private void handleLocationDialog() {
      // Note that we keep the promise, just in case user enables High Precision mode in Settings
      openSettingsIfNeeded();
    }

    private void handleLocationSettings() {
      if (isOk()) {
        resolvePromise();
      } else {
        rejectPromise("ERR_LOCATION_DISABLED");
      }
    }
  };

  private final ReactApplicationContext mContext;
  private final LocationProviderTracker mLocationProviderTracker;
  /**
   * Only the latest promise is held. Resolving or rejecting clears it, so each promise settles at
   * most once and later calls do nothing.
   */
  private Promise mPromise;
  private String mMessage;

  LocationSettings(ReactApplicationContext context, LocationProviderTracker providerTracker) {
    mContext = context;
    mLocationProviderTracker = providerTracker;
    mPromise = null;
    mMessage = null;
    mContext.addActivityEventListener(mActivityEventListener);
  }

  public void checkAndAlertSettings(final Promise promise, LocationRequest request, String message) {
    Log.i(TAG, "Checking settings");
    mMessage = message;
    mPromise = promise;

    // Check the settings and maybe ask user to raise the settings
    LocationSettingsRequest.Builder builder = new LocationSettingsRequest
      .Builder()
      .addLocationRequest(request);

    Task<LocationSettingsResponse> task = LocationServices
      .getSettingsClient(mContext)
      .checkLocationSettings(builder.build());

    task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
      @Override
      public void onSuccess(LocationSettingsResponse response) {
        // If for some reason we end up with improved settings, we'd be fine
        // For Android, requesting this is equivalent to enabling location
        // so we do not ask user about it
        openSettingsIfNeeded();
      }
    });

    task.addOnFailureListener(new OnFailureListener() {
      @Override
      public void onFailure(Exception e) {
        Activity activity = mContext.getCurrentActivity();
        // Without a current activity the dialog cannot be shown, so even a resolvable failure is
        // rejected.
        if (e instanceof ResolvableApiException && activity != null) {
          // Location settings are not satisfied, but this can be fixed
          // by showing the user a dialog.
          try {
            // Show the dialog by calling startResolutionForResult(),
            // and check the result in onActivityResult().
            ResolvableApiException resolvable = (ResolvableApiException) e;
            resolvable.startResolutionForResult(activity, REQUEST_LOCATION_DIALOG);
          } catch (IntentSender.SendIntentException sendException) {
            Log.e(TAG, "Opening settings error " + sendException);
            rejectPromise("ERR_OPENING_SETTINGS");
          }
        } else {
          // This should never happen unless we screw up big time
          rejectPromise("ERR_SETTINGS_NOT_FIXABLE");
        }
      }
    });
  }

  private void openSettingsIfNeeded() {
    // High accuracy mode in settings was not enabled
    // But that's ok, we only care what's in the provider
    if (isOk()) {
      resolvePromise();
      return;
    }

    // Try asking the user to go to change preferences
    Activity activity = mContext.getCurrentActivity();
    // The message is the dialog text. With no message there is no settings prompt, and the promise
    // fails at once.
    if (activity == null || mMessage == null) {
      // Nothing to do, fail the promise
      rejectPromise("ERR_LOCATION_DISABLED");
      return;
    }
    new AlertDialog.Builder(activity)
      .setCancelable(false)
      .setMessage(mMessage)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          final String setting = android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS;
          Intent intent = new Intent(setting);
          if (!mContext.startActivityForResult(intent, REQUEST_LOCATION_SETTINGS, null)) {
            // We do not know why we did not start the activity
            // Either it does not exist or is not permissible
            rejectPromise("ERR_LOCATION_DISABLED");
          }
        }
      }).show();
  }


  private boolean isOk() {
    LocationProviderTracker.ProviderState state = mLocationProviderTracker.getState();
    // Only GPS and the overall location switch count. The network provider does not affect the
    // result.
    return state.gps && state.enabled;
  }

  private void resolvePromise() {
    if (mPromise == null) {
      return;
    }
    mPromise.resolve(null);
    mPromise = null;
  }

  private void rejectPromise(String code) {
    if (mPromise == null) {
      return;
    }
    mPromise.reject(new LocationTrackerException(code));
    mPromise = null;
  }
}
