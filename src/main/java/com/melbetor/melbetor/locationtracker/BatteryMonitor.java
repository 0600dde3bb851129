package com.melbetor.melbetor.locationtracker;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Tells whether the device is charging, from the sticky battery-changed broadcast. A full battery
 * that is still plugged in counts as charging.
 */
public class BatteryMonitor {

    private final Context mContext;

    BatteryMonitor(Context context) {
        mContext = context;
    }

    public boolean checkIsChargingNow() {
        // Registering a null receiver only returns the last sticky broadcast, or null if none was sent.
        final Intent batteryStatus = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            return false;
        }
        final int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }
}
