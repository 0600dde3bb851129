// Stand-in for Google Play services (play-services-location): the device's settings fit the request.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
