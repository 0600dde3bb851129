/*
 * Robolectric tests for how the app starts its JS init task and survives crashes. retryInitJSTask,
 * the boot broadcast and a direct restart of InitJSTask each reach the JS side as a
 * startHeadlessTask call recorded by JsSide, with a foreground notification when one is asked for.
 * The last test drives the uncaught-exception handler the app installs. It checks that each crash
 * schedules a MainActivity restart and stops LocationTrackerService, until crashes come too close
 * together, when the crash is passed to the handler that was there before.
 */
package com.melbetor.melbetor;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.facebook.react.ReactApplication;
import com.melbetor.melbetor.locationtracker.LocationTrackerService;
import com.melbetor.testing.ExitTrap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InitJSTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreDefaultHandler() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    @Test
    public void retryStartsTheInitTaskInTheForegroundAfterASecond() {
        JsSide js = JsSide.load();
        ((InitJSModule) js.module("InitJSModule")).retryInitJSTask(true);
        // 999 ms leaves the start still pending and the next 1 ms fires it, which pins the retry
        // delay at exactly one second.
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(app).peekNextStartedService());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        // JsSide.idle turns the recorded startService into a created, started InitJSTask, so its
        // foreground notification can be read.
        JsSide.idle();

        Notification notification = shadowOf(JsSide.service(InitJSTask.class)).getLastForegroundNotification();
        assertEquals("Checking duty status ...", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId());
        assertEquals("OPTIMO_INIT", channel.getId());
        assertEquals("Duty status check", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertEquals(app.getString(R.string.channel_description), channel.getDescription());
        assertEquals("startHeadlessTask InitJSTask {isForeground=true}", js.calls.get(0));
        // The start stamps JS_START with the clock time at which the delayed start ran; the fake
        // clock has not moved since.
        assertEquals(ShadowSystem.currentTimeMillis(), PreferenceManager.getDefaultSharedPreferences(app).getLong(MainActivity.JS_START, -1));
    }

    @Test
    public void plainRetryStartsTheTaskWithoutANotification() {
        JsSide js = JsSide.load();
        ((InitJSModule) js.module("InitJSModule")).retryInitJSTask(false);
        // The whole second passes in one step here, because the exact delay is already checked in
        // the test above.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        JsSide.idle();
        assertNull(shadowOf(JsSide.service(InitJSTask.class)).getLastForegroundNotification());
        assertEquals("startHeadlessTask InitJSTask {isForeground=false}", js.calls.get(0));
    }

    @Test
    public void bootStartsTheTaskInTheForeground() {
        JsSide.load();
        // setPackage limits the broadcast to this app's receivers; only the presence of a
        // foreground notification is checked below.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        JsSide.idle();
        assertTrue(shadowOf(JsSide.service(InitJSTask.class)).getLastForegroundNotification() != null);
    }

    @Test
    public void restartWithoutTheFlagIsAForegroundStartThatPassesTheExtras() {
        JsSide js = JsSide.load();
        InitJSTask service = Robolectric.buildService(InitJSTask.class).create().get();
        // A null intent is what Android passes when it restarts a sticky service; it still counts
        // as a foreground start with no extras.
        service.onStartCommand(null, 0, 1);
        // An intent without the foreground extra also counts as foreground, and its other extras
        // go into the task data beside isForeground.
        service.onStartCommand(new Intent(app, InitJSTask.class).putExtra("reason", "sticky"), 0, 2);
        assertEquals("startHeadlessTask InitJSTask {isForeground=true}", js.calls.get(0));
        assertEquals("startHeadlessTask InitJSTask {reason=sticky, isForeground=true}", js.calls.get(1));
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
    }

    @Test
    public void crashRestartsMainActivityUnlessItLoops() {
        // The clock moves ten minutes on before the handler is installed, so no crash below falls
        // within a minute of the clock's start.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        List<Throwable> toOriginal = new ArrayList<>();
        // Stands in for the handler that was there before the app's; anything it receives is a
        // crash the app declined to handle with a restart.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> toOriginal.add(throwable));
        JsSide.load();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof OptimoExceptionHandler);
        ((ReactApplication) app).getReactNativeHost().clear();
        // Once the host is cleared, loading again makes a new React context, yet the handler must
        // stay the same object and not be wrapped a second time.
        JsSide.load();
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (int i = 0; i < 4; i++) {
            // Status 2 is the exit the handler makes after scheduling the restart. Each pass also
            // stops the location service.
            assertEquals(Integer.valueOf(2), crash(handler));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            assertEquals(AlarmManager.RTC, alarm.getType());
            // RTC alarm 100 ms after the crash time, aimed at MainActivity as a fresh task.
            assertEquals(ShadowSystem.currentTimeMillis() + 100, alarm.getTriggerAtMs());
            Intent restart = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
            assertEquals(LocationTrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            // Crashes 59 s apart: the four at 0, 59, 118 and 177 s all restart.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
        }
        assertTrue(toOriginal.isEmpty());

        // A fifth crash, 59 s after the fourth, makes no exit and schedules no alarm; the
        // throwable goes to the earlier handler instead.
        assertNull(crash(handler));
        assertEquals(1, toOriginal.size());
        assertNull(alarms.getNextScheduledAlarm());

        // After a gap of a full 60 s, the next crash restarts the app again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        assertEquals(Integer.valueOf(2), crash(handler));
        assertFalse(alarms.getScheduledAlarms().isEmpty());
    }

    /** Throws at the handler; returns the status it exits with, or null. */
    private static Integer crash(Thread.UncaughtExceptionHandler handler) {
        return ExitTrap.run(() -> handler.uncaughtException(Thread.currentThread(), new RuntimeException("crash")));
    }
}
