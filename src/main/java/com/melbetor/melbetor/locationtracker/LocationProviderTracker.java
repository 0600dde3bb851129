/*
 * Watches system location provider changes and reports the current enabled state to a callback.
 * start registers the object itself for PROVIDERS_CHANGED broadcasts, and stop unregisters it;
 * mIsStarted makes repeated calls to either one do nothing. Each broadcast reads a fresh
 * ProviderState through getState and hands it to ChangeCallback. ProviderState.dump turns the
 * three flags into a React Native map.
 */
package com.melbetor.melbetor.locationtracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import androidx.core.location.LocationManagerCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

public class LocationProviderTracker extends BroadcastReceiver {

  private final LocationManager mLocationManager;
  private Context mContext;
  private ChangeCallback mCallback;
  private boolean mIsStarted;

  LocationProviderTracker(Context context, ChangeCallback callback) {
    mIsStarted = false;
    mContext = context;
    mCallback = callback;
    mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  public void start() {
    if (mIsStarted) {
      return;
    }
    mIsStarted = true;
    mContext.registerReceiver(this, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
  }

  public void stop() {
    if (!mIsStarted) {
      return;
    }
    mIsStarted = false;
    mContext.unregisterReceiver(this);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // The state is read at delivery time rather than taken from the intent, and it is null when no
    // LocationManager is available.
    mCallback.onChange(getState());
  }

  public ProviderState getState() {
    if (mLocationManager == null) {
      // Callers must handle null, because without the system service there is no state to report.
      return null;
    }
    // enabled is the overall location switch and is kept separate from the two per-provider flags.
    final boolean enabled = LocationManagerCompat.isLocationEnabled(mLocationManager);
    final boolean gps = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    final boolean network = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    return new ProviderState(enabled, gps, network);
  }

  public static class ProviderState {
    boolean enabled;
    boolean gps;
    boolean network;

    ProviderState(boolean enabled, boolean gps, boolean network) {
      this.enabled = enabled;
      this.gps = gps;
      this.network = network;
    }

    /**
     * The keys enabled, gps and network mirror the fields one to one.
     */
    ReadableMap dump() {
      WritableMap map = Arguments.createMap();
      map.putBoolean("enabled", this.enabled);
      map.putBoolean("gps", this.gps);
      map.putBoolean("network", this.network);
      return map;
    }
  }

  public interface ChangeCallback {
    public void onChange(ProviderState state);
  }
}
