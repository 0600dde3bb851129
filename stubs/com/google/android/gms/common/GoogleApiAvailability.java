// Stand-in for Google Play services (play-services-base): tells from Android's PackageManager whether
// the Google Play services app is installed and enabled, and offers to install or enable it.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

public class GoogleApiAvailability {
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            // Only success, missing or disabled come back in this stub, whereas the real check
            // also reports other codes, such as an outdated version.
            return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public final boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /** A dialog whose button opens the store page (missing) or the app's settings (disabled). */
    public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode) {
        // Any code but disabled gets the install dialog here, whereas the real method gives null
        // for codes that are not user-resolvable.
        final boolean disabled = errorCode == ConnectionResult.SERVICE_DISABLED;
        final Intent intent = disabled
            ? new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", GOOGLE_PLAY_SERVICES_PACKAGE, null))
            : new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE));
        return new AlertDialog.Builder(activity)
            .setMessage(disabled ? "Google Play services is disabled." : "Google Play services is not installed.")
            .setPositiveButton(disabled ? "Enable" : "Install", (dialog, which) -> activity.startActivityForResult(intent, requestCode))
            .create();
    }
}
