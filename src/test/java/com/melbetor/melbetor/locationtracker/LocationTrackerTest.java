/*
 * Tests LocationTrackerModule, its foreground service, its promise timeouts and its activity
 * detection under Robolectric, driving them through JsSide as the JavaScript side would. Fixes are
 * injected with the shadow LocationManager's simulateLocation, activities through the
 * ActivityRecognition client, and time through ShadowSystemClock and ShadowLooper. JsSide.idle
 * then lets pending work run, and the last "locations" event is read back. Setup grants fine
 * location, loads JsSide, builds MainActivity and takes the module, so tests that need a refusal
 * revoke the permission themselves. Promises are JsSide.Result objects checked by value, by error
 * code or by whether they have settled.
 */
package com.melbetor.melbetor.locationtracker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.facebook.react.ReactApplication;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.melbetor.melbetor.InitJSTask;
import com.melbetor.melbetor.JsSide;
import com.melbetor.melbetor.MainActivity;
import com.melbetor.melbetor.R;
import com.melbetor.melbetor.ServiceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow used to inject fixes and to switch providers and the location setting.
     */
    private final ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    /**
     * The activity controller is kept so tests can deliver activity results to MainActivity and
     * destroy it.
     */
    private ActivityController<MainActivity> main;
    private JsSide js;
    private LocationTrackerModule tracker;

    @Before
    public void startApp() {
        // Granted before the module is taken, because startTracking and getCurrentPosition reject
        // with ERR_PERMISSIONS without it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        js = JsSide.load();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        tracker = js.module("LocationTracker");
    }

    @Test
    public void trackingRunsTheServiceAndEmitsLocationsWithOdometerAndHeartbeat() {
        // A sticky battery broadcast with status CHARGING, so the first location reports
        // is_charging true.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        assertNull(startTracking().value);
        // The foreground notification is built from the startTracking config: title, text, and
        // "drawable/notification_icon" resolved to its R.drawable id.
        Notification notification = shadowOf(JsSide.service(LocationTrackerService.class)).getLastForegroundNotification();
        assertEquals("On duty", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Trip", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        // The channel id is fixed at OPTIMO_DEFAULT_CHANNEL, while channelName only sets the name
        // users see.
        assertEquals("Tracking", app.getSystemService(NotificationManager.class).getNotificationChannel("OPTIMO_DEFAULT_CHANNEL").getName());
        assertEquals("OPTIMO_DEFAULT_CHANNEL", notification.getChannelId());
        // Starting tracking asks JavaScript, in this order, to run the app, run the
        // LocationTrackerTask headless task, and run InitJSTask with isForeground false.
        assertEquals(Arrays.asList("runApplication MelbeTor {initialProps={}}", "startHeadlessTask LocationTrackerTask {}",
            "startHeadlessTask InitJSTask {isForeground=false}"), js.calls);
        // InitJSTask's service runs without a foreground notification.
        assertNull(shadowOf(JsSide.service(InitJSTask.class)).getLastForegroundNotification());

        // The first fix is a "motionchange" with odometer 0 and activity unknown at confidence
        // 100. Speed, heading and altitude come out 0.0 because the fix sets none of them.
        Location first = fix(46.0, 14.5, 10);
        Map<String, Object> location = lastLocation();
        assertTrue(location.get("uuid").toString().length() > 0);
        assertEquals(ClockUtil.dateToIsoString(new Date(first.getTime())), location.get("timestamp"));
        assertEquals(map("latitude", 46.0, "longitude", 14.5, "accuracy", 10.0, "speed", 0.0, "heading", 0.0, "altitude", 0.0), location.get("coords"));
        assertEquals(map("type", "unknown", "confidence", 100), location.get("activity"));
        assertEquals("motionchange", location.get("event"));
        assertEquals(0.0, location.get("odometer"));
        assertEquals(map("is_charging", true), location.get("battery"));

        // The clock moves 15 s between fixes, and fix() stamps each fix from the shadow clocks, so
        // each fix is newer than the last.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        fix(46.001, 14.5, 150);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        Location third = fix(46.002, 14.5, 100);
        assertEquals(first.distanceTo(third), (double) lastLocation().get("odometer"), 0.001);

        // With no fix for 60 s of main-looper time, a "heartbeat" is emitted, stamped with the
        // current time and carrying the unchanged odometer.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        Map<String, Object> heartbeat = lastLocation();
        assertEquals("heartbeat", heartbeat.get("event"));
        assertEquals(ClockUtil.dateToIsoString(new Date(ShadowSystem.currentTimeMillis())), heartbeat.get("timestamp"));
        assertEquals(first.distanceTo(third), (double) heartbeat.get("odometer"), 0.001);
    }

    @Test
    public void withoutPermissionStartRejectsAndStopResolvesAtOnce() {
        // Denying the permission makes start reject before any service is started, and stop still
        // settles once the main looper has idled.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("ERR_PERMISSIONS", startTracking().code);
        assertTrue(shadowOf(app).getAllStartedServices().isEmpty());
        JsSide.Result stopped = new JsSide.Result();
        tracker.stopTracking(stopped);
        ShadowLooper.idleMainLooper();
        assertTrue(stopped.settled);
    }

    @Test
    public void aPromiseRejectedByItsTimeoutIsNotResolvedAgain() {
        // Two promises are added under the stop tag 5 s apart. After 10 s the first must have been
        // rejected with ERR_TIMEOUT, and resolving it afterwards must not settle it a second time.
        JsSide.Result first = new JsSide.Result();
        ServiceUtil.addPromise(first, LocationTrackerService.PROMISE_STOP_TAG);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        ServiceUtil.addPromise(new JsSide.Result(), LocationTrackerService.PROMISE_STOP_TAG);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("ERR_TIMEOUT", first.code);
        ServiceUtil.resolveSinglePromise(first, LocationTrackerService.PROMISE_STOP_TAG);
        // The second promise times out too, so no other test finds it under the key.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    }

    @Test
    public void startRejectsWhenTheServiceIsNotUpInTenSeconds() {
        JsSide.Result started = new JsSide.Result();
        // An empty config is passed. The promise is still open at 9999 ms and rejected at 10000
        // ms, so the start timeout is exactly ten seconds of main-looper time.
        tracker.startTracking(JsSide.map(), started);
        ShadowLooper.idleMainLooper(9999, TimeUnit.MILLISECONDS);
        assertFalse(started.settled);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals("ERR_TIMEOUT", started.code);
    }

    @Test
    public void stopEndsUpdatesHeartbeatsAndTheService() {
        startTracking();
        fix(46.0, 14.5, 10);
        JsSide.Result stopped = new JsSide.Result();
        // Stop does not settle just from idling the main looper; await is needed, and the service
        // is gone once it has settled.
        tracker.stopTracking(stopped);
        ShadowLooper.idleMainLooper();
        assertFalse(stopped.settled);
        stopped.await();
        assertNull(JsSide.service(LocationTrackerService.class));
        // A fix 15 s after stopping plus 60 s of looper time emit nothing more, so the only
        // "locations" event is the first fix.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        fix(46.001, 14.5, 10);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(1, js.events("locations").size());
    }

    @Test
    public void stateFileKeepsTheOdometerGoingAfterARestart() {
        startTracking();
        fix(46.0, 14.5, 10);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        Location second = fix(46.001, 14.5, 10);
        double odometer = (double) lastLocation().get("odometer");
        // The tracker's state file must be written by now for the restart below to find the
        // odometer.
        assertTrue(new File(app.getFilesDir(), "location_tracker_state.txt").length() > 0);

        ((ReactApplication) app).getReactNativeHost().clear();
        js = JsSide.load();
        tracker = js.module("LocationTracker");
        startTracking();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        Location third = fix(46.002, 14.5, 10);
        // The total is the old odometer plus second-to-third, so the restored state also keeps the
        // second fix as the last location.
        assertEquals(odometer + second.distanceTo(third), (double) lastLocation().get("odometer"), 0.001);
    }

    @Test
    public void stateSurvivesItsJsonRoundTrip() throws Exception {
        Location coords = new Location(LocationManager.GPS_PROVIDER);
        coords.setLatitude(46.0);
        coords.setBearing(90);
        coords.setElapsedRealtimeNanos(5);
        RichLocation location = new RichLocation(coords).setEvent(RichLocation.Event.HEARTBEAT)
            .setActivity(new DetectedActivity(DetectedActivity.WALKING, 70)).setOdometer(12.5).setIsCharging(true);
        RichLocationResult copy = RichLocationResult.fromJson(new org.json.JSONObject(RichLocationResult.createSingle(location).toJson().toString()));
        assertEquals(location.dump().toHashMap(), copy.getLastLocation().dump().toHashMap());
        // The elapsed-realtime nanos set on the fix must also survive the round trip.
        assertEquals(5, copy.getLastLocation().getNanos());
    }

    @Test
    public void currentPositionReusesARecentTrackedFixElseAsksForOne() {
        JsSide.Result fresh = new JsSide.Result();
        // With tracking off, getCurrentPosition waits for a new fix and settles only when one
        // arrives.
        tracker.getCurrentPosition(fresh);
        JsSide.idle();
        assertFalse(fresh.settled);
        fix(46.0, 14.5, 10);
        assertEquals(46.0, coords(fresh.map()).get("latitude"));

        startTracking();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        fix(46.001, 14.5, 10);
        Object trackedUuid = lastLocation().get("uuid");
        // A fix 29 s old is reused: its coordinates are returned, but under a new uuid.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(29));
        JsSide.Result recent = currentPosition();
        assertEquals(46.001, coords(recent.map()).get("latitude"));
        assertNotEquals(trackedUuid, recent.map().get("uuid"));
    }

    @Test
    public void currentPositionRejectsNoFixOrALateFixAndAMissingPermission() {
        JsSide.Result none = new JsSide.Result();
        tracker.getCurrentPosition(none);
        JsSide.idle();
        // With no fix in 30 s of looper time, the request is rejected with ERR_TIMEOUT.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals("ERR_TIMEOUT", none.code);

        JsSide.Result late = new JsSide.Result();
        tracker.getCurrentPosition(late);
        JsSide.idle();
        // The clock moves 31 s before the fix arrives, so even a fix that does arrive is too late
        // and the request is rejected.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        fix(46.0, 14.5, 10);
        assertEquals("ERR_TIMEOUT", late.code);

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("ERR_PERMISSIONS", currentPosition().code);
    }

    @Test
    public void resetOdometerRestartsItFromTheReturnedLocation() {
        startTracking();
        fix(46.0, 14.5, 10);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        Location second = fix(46.001, 14.5, 10);
        // 0.001 degrees of latitude is about 111 m, so one step already passes 100 m.
        assertTrue((double) lastLocation().get("odometer") > 100);
        JsSide.Result reset = new JsSide.Result();
        // Reset resolves with the last fix at odometer 0, and later distance is counted from that
        // fix.
        tracker.resetOdometer(reset);
        assertEquals(0.0, reset.await().map().get("odometer"));
        assertEquals(46.001, coords(reset.map()).get("latitude"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        Location third = fix(46.002, 14.5, 10);
        assertEquals(second.distanceTo(third), (double) lastLocation().get("odometer"), 0.001);
    }

    @Test
    public void providerStateIsReportedAndEachChangeEmitted() {
        JsSide.Result state = new JsSide.Result();
        tracker.getProviderState(state);
        // Under Robolectric GPS starts enabled and network disabled.
        assertEquals(map("enabled", true, "gps", true, "network", false), state.await().value);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        JsSide.idle();
        List<Object> changes = js.events("providerchange");
        // "enabled" stays true when only the GPS provider is switched off, and the change is
        // emitted as "providerchange".
        assertEquals(map("enabled", true, "gps", false, "network", false), changes.get(changes.size() - 1));
    }

    @Test
    public void settingsCheckResolvesWhenLocationIsOnOrTurnedOnInTheSettings() {
        // With location on, the check resolves at once with no error code.
        assertNull(checkSettings("Turn on GPS").await().code);

        locationManager.setLocationEnabled(false);
        // With location off, the check starts the resolution. Returning from it shows the message
        // dialog, and OK opens the location settings for a result.
        JsSide.Result check = checkSettings("Turn on GPS");
        returnFromTheResolutionAndPressOk();
        ShadowActivity.IntentForResult settings = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        locationManager.setLocationEnabled(true);
        // Location is on again when the settings screen returns, so the check resolves even though
        // the result code is CANCELED.
        main.get().onActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(check.await().settled);
        assertNull(check.code);
    }

    @Test
    public void settingsCheckRejectsWhileLocationStaysOffOrCannotBeAsked() {
        locationManager.setLocationEnabled(false);
        JsSide.Result check = checkSettings("Turn on GPS");
        returnFromTheResolutionAndPressOk();
        main.get().onActivityResult(shadowOf(main.get()).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("ERR_LOCATION_DISABLED", check.await().code);

        // With a null message no dialog is shown, so cancelling the resolution rejects straight
        // away.
        JsSide.Result noMessage = checkSettings(null);
        JsSide.idle();
        main.get().onActivityResult(shadowOf(main.get()).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("ERR_LOCATION_DISABLED", noMessage.await().code);

        // Once MainActivity is destroyed there is nothing to resolve from, so the check rejects
        // with ERR_SETTINGS_NOT_FIXABLE.
        main.pause().stop().destroy();
        assertEquals("ERR_SETTINGS_NOT_FIXABLE", checkSettings("Turn on GPS").await().code);
    }

    @Test
    public void detectedActivitiesSetTheActivityOfLaterLocations() throws Exception {
        startTracking();
        fix(46.0, 14.5, 10);
        // The reference time in elapsed-realtime milliseconds; samples and transitions are placed
        // just before or after it.
        long base = 3600000;
        sample(DetectedActivity.IN_VEHICLE, 80, base);
        assertEquals(map("type", "in_vehicle", "confidence", 80), activityNow());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The activity broadcast is limited to this package, and exactly one ActivityReceiver is
        // registered with RECEIVER_NOT_EXPORTED.
        assertEquals(app.getPackageName(), broadcasts.get(broadcasts.size() - 1).getPackage());
        int notExported = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver instanceof ActivityTracker.ActivityReceiver && (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0) {
                notExported++;
            }
        }
        assertEquals(1, notExported);
        // A later TILTING sample and older samples or transitions all leave the in_vehicle
        // activity in place.
        sample(DetectedActivity.TILTING, 90, base + 1);
        sample(DetectedActivity.WALKING, 70, base - 1);
        transition(DetectedActivity.ON_BICYCLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER, base - 1);
        assertEquals(map("type", "in_vehicle", "confidence", 80), activityNow());

        // A newer ON_BICYCLE enter sets on_bicycle at 100, and a still later WALKING sample does
        // not replace it. The exit transition returns the activity to unknown.
        transition(DetectedActivity.ON_BICYCLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER, base + 2);
        sample(DetectedActivity.WALKING, 70, base + 3);
        assertEquals(map("type", "on_bicycle", "confidence", 100), activityNow());
        transition(DetectedActivity.ON_BICYCLE, ActivityTransition.ACTIVITY_TRANSITION_EXIT, base + 4);
        assertEquals(map("type", "unknown", "confidence", 100), activityNow());

        tracker.stopTracking(new JsSide.Result());
        // After a stop and a new start, a newer STILL sample is taken up again.
        startTracking();
        fix(46.0, 14.5, 10);
        sample(DetectedActivity.STILL, 60, base + 5);
        assertEquals(map("type", "still", "confidence", 60), activityNow());
    }

    private JsSide.Result startTracking() {
        JsSide.Result started = new JsSide.Result();
        // The same notification config as the first test, so its notification assertions match.
        tracker.startTracking(JsSide.map("channelName", "Tracking", "title", "On duty", "text", "Trip",
            "smallIcon", "drawable/notification_icon"), started);
        return started.await();
    }

    private JsSide.Result currentPosition() {
        JsSide.Result position = new JsSide.Result();
        tracker.getCurrentPosition(position);
        return position.await();
    }

    private JsSide.Result checkSettings(String message) {
        JsSide.Result check = new JsSide.Result();
        // The promise is returned unsettled so the caller can step through the dialogs and
        // activity results first.
        tracker.checkAndAlertSettings(message, check);
        return check;
    }

    /** Returns from the screen the check's resolution opened, then presses OK on the dialog that follows. */
    private void returnFromTheResolutionAndPressOk() {
        JsSide.idle();
        ShadowActivity.IntentForResult resolution = shadowOf(main.get()).getNextStartedActivityForResult();
        // The activity started for a result is the check's intent sender, matched by request code.
        assertEquals(shadowOf(main.get()).getLastIntentSenderRequest().requestCode, resolution.requestCode);
        main.get().onActivityResult(resolution.requestCode, Activity.RESULT_CANCELED, null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Turn on GPS", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JsSide.idle();
    }

    /** A GPS fix that Android's LocationManager delivers now. */
    private Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Stamped from both shadow clocks so the tracker sees the fix as current.
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager.simulateLocation(location);
        JsSide.idle();
        return location;
    }

    private void sample(int type, int confidence, long elapsedRealtimeMillis) throws Exception {
        // The result carries wall time 0 and the given elapsed realtime in milliseconds, which is
        // what the newer-or-older comparisons use.
        ActivityRecognition.getClient(app).onActivityDetected(app,
            new ActivityRecognitionResult(new DetectedActivity(type, confidence), 0, elapsedRealtimeMillis));
        JsSide.idle();
    }

    private void transition(int type, int transition, long elapsedRealtimeMillis) throws Exception {
        ActivityRecognition.getClient(app).onActivityTransitions(app, new ActivityTransitionResult(Collections.singletonList(
            new ActivityTransitionEvent(type, transition, ClockUtil.millisToNanos(elapsedRealtimeMillis)))));
        JsSide.idle();
    }

    private Object activityNow() {
        return currentPosition().map().get("activity");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> lastLocation() {
        // Each "locations" event is a list; the first entry of the newest event is taken.
        List<Object> events = js.events("locations");
        List<Object> locations = (List<Object>) events.get(events.size() - 1);
        return (Map<String, Object>) locations.get(0);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> coords(Map<String, Object> location) {
        return (Map<String, Object>) location.get("coords");
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate key and value; an odd count throws on the missing last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
