/*
 * Receives the Play Store install-referrer broadcast and saves the trimmed referrer in the app's
 * default shared preferences under activation_key, along with the time it was stored in
 * milliseconds. Other actions, blank referrers, and a missing context or missing preferences are
 * ignored.
 */
package com.melbetor.melbetor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class OptimoReferrerReceiver extends BroadcastReceiver {
    public void announceReferrerKey(SharedPreferences sp, String key) {
        // apply() writes asynchronously, and a later referrer overwrites both the key and its
        // timestamp.
        sp.edit().putString("activation_key", key.trim()).putLong("activation_key_time", System.currentTimeMillis()).apply();
    }

    public boolean isReferrerMissing(String referrerKey) {
        return referrerKey == null || referrerKey.trim().isEmpty();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action != null && TextUtils.equals(action, "com.android.vending.INSTALL_REFERRER")) {
            final String referrerKey = intent.getStringExtra("referrer");
            if (isReferrerMissing(referrerKey)) return;
            final Context appContext = context.getApplicationContext();
            if (appContext == null) return;
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
            if (sp == null) return;
            announceReferrerKey(sp, referrerKey);
        }
    }
}
