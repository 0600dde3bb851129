/*
 * Starts InitJSTask as a foreground service for every broadcast this receiver is given.
 */
package com.melbetor.melbetor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OptimoBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        InitJSTask.start(context, true);
    }
}
