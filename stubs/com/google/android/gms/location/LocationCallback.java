// Stand-in for Google Play services (play-services-location): gets fused locations.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
