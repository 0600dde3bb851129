/*
 * Builds the ongoing, low-priority notification that the tracking foreground service shows. Config
 * holds the channel name, title, text and icon resource name; it is read from a JavaScript map,
 * and DEFAULT_CONFIG is used when it is null. make ensures the low-importance channel exists on
 * Android O and later, and builds a PendingIntent that reopens MainActivity. It also resolves the
 * icon name to a drawable resource id before building the notification.
 */
package com.melbetor.melbetor.locationtracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.ReadableMap;
import com.melbetor.melbetor.MainActivity;
import com.melbetor.melbetor.R;

public class NotificationMaker {
    public static class Config {
        String channelName;
        String title;
        String text;
        String smallIconPath;

        Config(String channelName, String title, String notificationText, String smallIconPath) {
            this.channelName = channelName;
            this.title = title;
            this.text = notificationText;
            this.smallIconPath = smallIconPath;
        }

        /**
         * The icon comes from the key "smallIcon" and is a drawable resource name, like the
         * default's "drawable/notification_icon".
         */
        public static Config fromReadableMap(ReadableMap readableMap) {
            return new Config(readableMap.getString("channelName"), readableMap.getString("title"),
                    readableMap.getString("text"), readableMap.getString("smallIcon"));
        }
    }

    /**
     * This id is fixed, so posting another notification with it replaces the current one instead
     * of adding a second.
     */
    public static final int NOTIFICATION_ID = 678466;

    /**
     * All configs share this one channel id, so a different channelName renames the existing
     * channel and does not create a new one.
     */
    public static final String DEFAULT_CHANNEL_ID = "OPTIMO_DEFAULT_CHANNEL";

    public static final Config DEFAULT_CONFIG = new Config("MelbeTor Tracking", "You are on duty.", "MelbeTor Driver Tracking", "drawable/notification_icon");

    public static Notification make(Context context) {
        return make(context, null);
    }

    /**
     * Make a new notification (can be used also to update the old one).
     *
     * @param context The context.
     * @param config  The notification config, or null for the default one.
     * @return The notification.
     */
    public static Notification make(Context context, Config config) {
        if (config == null) {
            config = DEFAULT_CONFIG;
        }
        // CLEAR_TOP together with SINGLE_TOP brings back an existing MainActivity instead of
        // stacking a new copy.
        Intent notificationIntent = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // From Android 12 (S), a PendingIntent must declare whether it is mutable; earlier
        // versions get no flag.
        int pendingIntentImmutableFlag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentImmutableFlag = PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingIntent =
            PendingIntent.getActivity(context, 0, notificationIntent, pendingIntentImmutableFlag);

        return new NotificationCompat.Builder(context, createNotificationChannel(context, config))
            .setContentTitle(config.title)
            .setContentText(config.text)
            .setSmallIcon(context.getResources().getIdentifier(config.smallIconPath, "drawable", context.getPackageName()))
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
    }

    private static String createNotificationChannel(Context context, Config config) {
        // Notification channels exist only from Android O; on older versions NotificationCompat
        // ignores the id returned here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return NotificationMaker.DEFAULT_CHANNEL_ID;
        }

        NotificationChannel channel = new NotificationChannel(
            NotificationMaker.DEFAULT_CHANNEL_ID,
            config.channelName,
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription(context.getString(R.string.channel_description));
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists only updates its name and description and
        // keeps the importance it has.
        notificationManager.createNotificationChannel(channel);
        return NotificationMaker.DEFAULT_CHANNEL_ID;
    }
}
