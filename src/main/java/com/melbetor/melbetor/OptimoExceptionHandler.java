/*
 * Installs itself as the process-wide default uncaught exception handler, wrapping the handler
 * that was set before. On each uncaught exception it updates a crash count and time in its own
 * preferences file. Unless that shows a loop, it schedules MainActivity to relaunch about 100 ms
 * later through an alarm, stops LocationTrackerService and exits the process with status 2. When a
 * loop is detected, it passes the exception to the wrapped handler instead.
 */
package com.melbetor.melbetor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.melbetor.melbetor.locationtracker.LocationTrackerService;

// Restarts the app after an uncaught exception, unless it is crash looping.
class OptimoExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * The wrapped handler is only called in the crash-loop case. Otherwise the process exits
     * before any other handler runs.
     */
    private final Thread.UncaughtExceptionHandler originalHandler;
    private final Context context;

    private static final String CRASH_COUNT_KEY = "crash_count";
    private static final String CRASH_TIME_KEY = "crash_time";

    // Crashes closer together than this count towards a crash loop.
    private static final long CRASH_TIME_THRESHOLD = 60 * 1000;

    /**
     * The count must exceed this value, so it takes five crashes in a row, each within a minute of
     * the previous one, before the app stops restarting.
     */
    private static final int CRASH_CNT_THRESHOLD = 3;

    static void enable(Context ctx) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        log("Enabling OptimoExceptionHandler, original handler was " + current.toString());
        // This check makes repeated calls harmless, for example when the module is constructed
        // again: the handler never wraps another instance of itself.
        if (!(current instanceof OptimoExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new OptimoExceptionHandler(ctx, current));
        }
    }

    public OptimoExceptionHandler(Context ctx, Thread.UncaughtExceptionHandler orig) {
        originalHandler = orig;
        this.context = ctx;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
       if (detectedCrashLoop()) {
           // Hand the exception to the original handler instead of restarting.
           log("Detected crash loop. Will not attempt to restart the app");
           originalHandler.uncaughtException(thread, throwable);
           return;
       }


        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TASK drops
        // the old task so the app starts fresh.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        int pendingFlags = PendingIntent.FLAG_ONE_SHOT;
        // From Android 12 (S) a mutability flag is required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, pendingFlags);

        // Schedule a restart of the main activity shortly after exiting.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm does not wake the device. If it is asleep, the relaunch waits until it next
        // wakes.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);

        Intent stopIntent = new Intent(context, LocationTrackerService.class);
        context.stopService(stopIntent);

        // we need to terminate the app
        System.exit(2);
    }

    private SharedPreferences getCrashPrefs() {
        return context.getSharedPreferences("optimo_crashes", Context.MODE_PRIVATE);
    }

    private boolean detectedCrashLoop() {
        SharedPreferences prefs = getCrashPrefs();
        // With no earlier crash the time defaults to 0, so the gap is huge and the count starts at
        // 0.
        long timeOfLastCrash = prefs.getLong(CRASH_TIME_KEY, 0);
        long now = System.currentTimeMillis();
        int nCrashes = prefs.getInt(CRASH_COUNT_KEY, 0);
        // Example: crashes at 0 s, 20 s, 40 s, 55 s and 70 s give counts 0, 1, 2, 3 and 4. Only
        // the fifth exceeds 3. A gap of 60 s or more resets the count to 0.
        if (now - timeOfLastCrash < CRASH_TIME_THRESHOLD) {
            nCrashes += 1;
        } else {
            nCrashes = 0;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(CRASH_TIME_KEY, now);
        editor.putInt(CRASH_COUNT_KEY, nCrashes);
        // commit writes synchronously. This matters because System.exit follows right after, and
        // an asynchronous write could be lost.
        if (editor.commit()) {
            log("Success writing prefs");
        } else {
            log("Failed writing prefs");
        }

        log("Crash count is " + Integer.toString(nCrashes));
        return nCrashes > CRASH_CNT_THRESHOLD;
    }

    private static void log(String msg) {
        // Logs go to standard output rather than the Android log.
        System.out.printf("[OptimoExceptionHandler] " + msg + "\n");
    }
}
