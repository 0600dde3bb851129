/*
 * Tests OptimoPermissions' check, request, precise-location and open-settings calls against
 * MainActivity under Robolectric. A request is started by request or precise, which idle so any
 * dialog or system prompt appears. dialog() then asserts the latest AlertDialog's title, message
 * and buttons before press() clicks one, and answer() hands Android's result for the last request
 * code to the activity. Configs come from with(), which joins a fixed key/value array with extra
 * pairs.
 */
package com.melbetor.melbetor.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.facebook.react.bridge.ReadableMap;
import com.melbetor.melbetor.JsSide;
import com.melbetor.melbetor.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptimoPermissionsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private OptimoPermissions permissions;

    @Before
    public void startApp() {
        JsSide js = JsSide.load();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        permissions = js.module("OptimoPermissions");
    }

    @Test
    public void checkTellsGrantedDeniedAndUnavailable() {
        shadowOf(app).grantPermissions(CAMERA);
        assertEquals("granted", check(CAMERA));
        assertEquals("denied", check(FINE));
        // A name Android does not define is reported as "unavailable", not as denied.
        assertEquals("unavailable", check("android.permission.NO_SUCH_PERMISSION"));
    }

    @Test
    public void requestAsksAndroidAndResolvesItsAnswer() {
        // A config without noButton and yesButton is rejected with "Invalid arguments" before
        // anything is asked.
        assertEquals("Invalid arguments", request(CAMERA, JsSide.map("title", "Camera", "message", "Why")).await().code);
        assertEquals("unavailable", request("android.permission.NO_SUCH_PERMISSION", config()).await().value);

        JsSide.Result granted = request(CAMERA, config());
        answer(new String[] {CAMERA}, GRANTED);
        assertEquals("granted", granted.await().value);
        JsSide.Result denied = request(CAMERA, config("openSettingsButton", "Settings"));
        // The denial comes a second after the request, so no settings dialog follows despite
        // openSettingsButton. Compare the immediate denial in
        // permanentDenialWithNoVisiblePromptOffersTheSettings, which does show one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        answer(new String[] {CAMERA}, DENIED);
        assertEquals("denied", denied.await().value);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(app).grantPermissions(CAMERA);
        // An already granted permission resolves "granted" without a prompt or an answer.
        assertEquals("granted", request(CAMERA, config()).await().value);
    }

    @Test
    public void rationaleDialogComesFirst() {
        // When Android says a rationale is due, the config's dialog comes before the system
        // request. No or cancel resolves "denied"; Yes goes on to the request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        JsSide.Result no = request(CAMERA, config());
        AlertDialog dialog = dialog("Camera", "We need the camera", "No", "Yes");
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("denied", no.await().value);

        JsSide.Result yes = request(CAMERA, config());
        press(dialog("Camera", "We need the camera", "No", "Yes"), DialogInterface.BUTTON_POSITIVE);
        answer(new String[] {CAMERA}, GRANTED);
        assertEquals("granted", yes.await().value);

        JsSide.Result cancelled = request(CAMERA, config());
        dialog("Camera", "We need the camera", "No", "Yes").cancel();
        assertEquals("denied", cancelled.await().value);
    }

    @Test
    public void permanentDenialWithNoVisiblePromptOffersTheSettings() {
        // Denied at once with openSettingsButton set, so a dialog offers Settings as its positive
        // button. Pressing it opens the details screen, but the promise still resolves "denied".
        JsSide.Result denied = request(CAMERA, config("openSettingsButton", "Settings"));
        answer(new String[] {CAMERA}, DENIED);
        press(dialog("Camera", "We need the camera", "No", "Settings"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("denied", denied.await().value);
        assertIsThisAppsDetailsScreen(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void openSettingsOpensThisAppsDetails() {
        JsSide.Result opened = new JsSide.Result();
        permissions.openSettings(opened);
        assertEquals(true, opened.await().value);
        assertIsThisAppsDetailsScreen(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void preciseLocationNeedsAFallbackMessageAndIsGrantedWhenBothAre() {
        // The upgrade config must carry fallbackMessage, which config() lacks.
        assertEquals("Invalid arguments", precise(config(), config()).await().code);
        shadowOf(app).grantPermissions(FINE, COARSE);
        assertEquals("granted", precise(config(), upgrade()).await().value);
    }

    @Test
    public void preciseAnswerCountsInEitherOrderAfterTheRequestDialog() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        JsSide.Result granted = precise(config(), upgrade());
        press(dialog("Camera", "We need the camera", "No", "Yes"), DialogInterface.BUTTON_POSITIVE);
        // Both permissions are requested together, fine first.
        assertArrayEquals(new String[] {FINE, COARSE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The answer lists coarse first, so results are matched by name, not by position.
        answer(new String[] {COARSE, FINE}, GRANTED, GRANTED);
        assertEquals("granted", granted.await().value);

        JsSide.Result coarseOnly = precise(config(), upgrade());
        press(dialog("Camera", "We need the camera", "No", "Yes"), DialogInterface.BUTTON_POSITIVE);
        answer(new String[] {COARSE, FINE}, GRANTED, DENIED);
        // Only coarse was granted, so the upgrade dialog shows the upgrade config's message; No
        // resolves "denied".
        press(dialog("Precise", "Precise please", "No", "Yes"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("denied", coarseOnly.await().value);
    }

    @Test
    public void coarseOnlyAnswerOffersTheUpgradeWithSettingsOnAndroid12() {
        JsSide.Result result = precise(config(), upgrade("openSettingsButton", "Settings"));
        // Here the upgrade dialog shows fallbackMessage and uses openSettingsButton as its
        // positive button, and pressing it opens the details screen.
        answer(new String[] {FINE, COARSE}, DENIED, GRANTED);
        press(dialog("Precise", "Fine location is off", "No", "Settings"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("denied", result.await().value);
        assertIsThisAppsDetailsScreen(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void coarseOnlyAnswerBeforeAndroid12IsDenied() {
        // SDK_INT is lowered to Android 11, where a coarse-only answer is denied with no upgrade
        // dialog. The finally block restores it for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            JsSide.Result result = precise(config(), upgrade());
            answer(new String[] {FINE, COARSE}, DENIED, GRANTED);
            assertEquals("denied", result.await().value);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    private static ReadableMap config(String... more) {
        // Every key a request config needs, so tests add only extras.
        return with(new String[] {"title", "Camera", "message", "We need the camera", "noButton", "No", "yesButton", "Yes"}, more);
    }

    private static ReadableMap upgrade(String... more) {
        // Adds fallbackMessage, which the precise call requires in its upgrade config.
        return with(new String[] {"title", "Precise", "message", "Precise please", "fallbackMessage", "Fine location is off",
            "noButton", "No", "yesButton", "Yes"}, more);
    }

    private static ReadableMap with(String[] keysAndValues, String[] more) {
        // The extra pairs go after the base pairs.
        String[] all = Arrays.copyOf(keysAndValues, keysAndValues.length + more.length);
        System.arraycopy(more, 0, all, keysAndValues.length, more.length);
        return JsSide.map(all);
    }

    private String check(String permission) {
        JsSide.Result result = new JsSide.Result();
        permissions.checkPermission(permission, result);
        // The value is read without await, so checkPermission must settle before it returns.
        return (String) result.value;
    }

    private JsSide.Result request(String permission, ReadableMap config) {
        JsSide.Result result = new JsSide.Result();
        permissions.requestPermission(permission, config, result);
        JsSide.idle();
        return result;
    }

    private JsSide.Result precise(ReadableMap requestConfig, ReadableMap upgradeConfig) {
        JsSide.Result result = new JsSide.Result();
        permissions.requestPreciseLocation(requestConfig, upgradeConfig, result);
        JsSide.idle();
        return result;
    }

    /** Android's answer to the last permission request, for these permissions in this order. */
    private void answer(String[] permissionsInAnswer, int... results) {
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissionsInAnswer)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Activity's dispatchRequestPermissionsResult is called reflectively with the names and
        // results as intent extras, under the last request's code, so the answer goes to the
        // newest request.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
            ReflectionHelpers.ClassParameter.from(int.class, shadowOf(activity).getLastRequestedPermission().requestCode),
            ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        JsSide.idle();
    }

    private static AlertDialog dialog(String title, String message, String no, String yes) {
        // Only the latest dialog is checked, so each step must assert before the next dialog can
        // replace it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        assertEquals(message, shadowOf(dialog).getMessage());
        assertEquals(no, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertEquals(yes, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        JsSide.idle();
    }

    private static void assertIsThisAppsDetailsScreen(Intent intent) {
        // The details screen must be for this package and launched with FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.melbetor.melbetor", intent.getDataString());
        assertFalse((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0);
    }
}
