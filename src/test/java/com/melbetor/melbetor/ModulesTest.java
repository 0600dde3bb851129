/*
 * Robolectric tests that take three native modules from the running app and answer them through
 * JsSide.Result promises. They check that the licensing HTML matches the bundled asset, with and
 * without an activity. They check Play services status against a fake package manager, and opening
 * a URI in a chosen installed app.
 */
package com.melbetor.melbetor;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.melbetor.melbetor.linking.OptimoLinking;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** OptimoLicensing, PlayServicesModule and OptimoLinking, taken from the running app. */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's package manager, used to install fake apps, activities and intent filters.
     */
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
    private JsSide js;
    private ActivityController<MainActivity> main;

    /**
     * Every test starts with the React context loaded and MainActivity resumed, so modules that
     * want a current activity have one.
     */
    @Before
    public void startApp() {
        js = JsSide.load();
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void licensingHtmlIsTheBundledPage() throws Exception {
        JsSide.Result html = new JsSide.Result();
        ((OptimoLicensing) js.module("OptimoLicensing")).licensingHtml(html);
        // The \A delimiter makes Scanner read the whole stream as one token, so the entire file is
        // compared.
        try (InputStream asset = app.getAssets().open("optimo-licensing.html")) {
            assertEquals(new Scanner(asset, "UTF-8").useDelimiter("\\A").next(), html.value);
        }
        assertTrue(((String) html.value).contains("<h1>Licences</h1>"));
        // The activity is torn down to show the same HTML is returned with no current activity.
        main.pause().stop().destroy();
        JsSide.Result noActivity = new JsSide.Result();
        ((OptimoLicensing) js.module("OptimoLicensing")).licensingHtml(noActivity);
        assertEquals(html.value, noActivity.value);
    }

    @Test
    public void playServicesAreOkWhenInstalledAndEnabledElseFixable() {
        PlayServicesModule playServices = js.module("PlayServicesModule");
        Map<String, Object> constants = new HashMap<>();
        // The three status codes; check() returns one of them.
        constants.put("STATUS_OK", 0);
        constants.put("STATUS_FIXABLE", 1);
        constants.put("STATUS_NON_FIXABLE", 2);
        assertEquals(constants, playServices.getConstants());

        // Without a Play services package the status is fixable, and a dialog the user cannot
        // cancel is shown.
        assertEquals(1, check(playServices));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());

        // Installing a package under Play services' name gives ok; disabling that package makes
        // the status fixable again.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        packages.installPackage(gms);
        assertEquals(0, check(playServices));
        app.getPackageManager().setApplicationEnabledSetting(gms.packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        assertEquals(1, check(playServices));
    }

    @Test
    public void linkingOpensAUriInAnInstalledApp() {
        OptimoLinking linking = js.module("OptimoLinking");
        // With checkActivities on, startActivity throws when no activity matches, which the https
        // case below depends on.
        shadowOf(app).checkActivities(true);
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.example.maps";
        packages.installPackage(maps);
        ComponentName viewer = new ComponentName(maps.packageName, "com.example.maps.Viewer");
        packages.addActivityIfNotPresent(viewer);
        // The viewer matches only VIEW intents for geo: URIs. The DEFAULT category is needed
        // because startActivity adds it to implicit intents.
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(viewer, geo);

        JsSide.Result installed = new JsSide.Result();
        // isAppInstalled resolves to true or false rather than rejecting for an unknown package.
        linking.isAppInstalled(maps.packageName, installed);
        assertEquals(true, installed.value);
        JsSide.Result missing = new JsSide.Result();
        linking.isAppInstalled("com.example.none", missing);
        assertEquals(false, missing.value);

        JsSide.Result opened = new JsSide.Result();
        // Settled with no code means the promise resolved.
        linking.open(maps.packageName, "geo:46.05,14.5", opened);
        assertTrue(opened.settled);
        assertNull(opened.code);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("geo:46.05,14.5"), view.getData());
        assertEquals(maps.packageName, view.getPackage());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        JsSide.Result noActivity = new JsSide.Result();
        // The app has no activity for https, so opening rejects with ACTIVITY_NOT_FOUND.
        linking.open(maps.packageName, "https://example.com", noActivity);
        assertEquals(OptimoLinking.ACTIVITY_NOT_FOUND, noActivity.code);
        JsSide.Result noPackage = new JsSide.Result();
        // An unknown package rejects before any activity is looked for.
        linking.open("com.example.none", "geo:0,0", noPackage);
        assertEquals("Package does not exist", noPackage.message);
    }

    private static int check(PlayServicesModule playServices) {
        JsSide.Result status = new JsSide.Result();
        playServices.checkAvailability(status);
        // Unboxing throws NullPointerException if the promise rejected and value stayed null.
        return (int) status.value;
    }
}
