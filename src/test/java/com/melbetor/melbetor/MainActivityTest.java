/*
 * Robolectric tests of MainActivity and the install-referrer path. They cover the React root it
 * mounts and the runApplication call JsSide records, the window flags after resume, that back does
 * not finish it, and that a configuration change is rebroadcast with the new configuration. The
 * rest cover how OptimoReferrerReceiver stores a trimmed referrer key, and how MainActivity later
 * opens that key as a VIEW deep link to itself. The timing tests show the link is sent when the
 * key and a JS start are nine seconds apart, and not when they are ten.
 */
package com.melbetor.melbetor;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.facebook.react.ReactRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

import java.util.concurrent.TimeUnit;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mainScreenShowsMelbeTorKeepsTheStatusBarAndGoesBackOnBack() {
        JsSide js = JsSide.load();
        // The controller stops short of resume, so the full-screen flag can be set before onResume
        // runs.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null);
        MainActivity activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals("MelbeTor", ((ReactRootView) content.getChildAt(0)).getJSModuleName());
        // The app key "MelbeTor" is run exactly once, with empty initial props.
        assertEquals(Collections.singletonList("runApplication MelbeTor {initialProps={}}"), js.calls);

        // The flag is added before resume, so the check below shows onResume removing it and
        // forcing not-full-screen.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        controller.resume();
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void configurationChangeIsBroadcast() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Configuration dark = new Configuration(controller.get().getResources().getConfiguration());
        // The change is night mode. The received copy is compared only on the night bits, because
        // uiMode also carries the type bits.
        dark.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        controller.configurationChange(dark);
        // Index 0 relies on this being the first broadcast the app sent in this test.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("onConfigurationChanged", broadcast.getAction());
        Configuration sent = broadcast.getParcelableExtra("newConfig");
        assertEquals(Configuration.UI_MODE_NIGHT_YES, sent.uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void referrerIsStoredTrimmedAndOnlyWhenPresent() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A missing extra, a blank one, and a real value under another action each store nothing,
        // not even the time.
        sendReferrer("com.android.vending.INSTALL_REFERRER", null);
        sendReferrer("com.android.vending.INSTALL_REFERRER", "   ");
        sendReferrer("com.example.OTHER", "KEY-0");
        assertFalse(prefs.contains(MainActivity.SP_KEY));
        assertFalse(prefs.contains(MainActivity.SP_KEY_TIME));

        // The surrounding spaces are trimmed, and the stored time is the fake clock at the
        // broadcast.
        sendReferrer("com.android.vending.INSTALL_REFERRER", "  KEY-1 ");
        assertEquals("KEY-1", prefs.getString(MainActivity.SP_KEY, null));
        assertEquals(ShadowSystem.currentTimeMillis(), prefs.getLong(MainActivity.SP_KEY_TIME, -1));
    }

    @Test
    public void keyStoredBeforeTheActivityIsDeliveredNearAJsStart() {
        sendReferrer("com.android.vending.INSTALL_REFERRER", "KEY-1");
        // Nine seconds pass between storing the key and the JS start, inside the window.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        InitJSTask.start(app, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The key comes back as the data of a VIEW intent aimed at MainActivity itself.
        Intent deepLink = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, deepLink.getAction());
        assertEquals("KEY-1", deepLink.getDataString());
        assertEquals(MainActivity.class.getName(), deepLink.getComponent().getClassName());
    }

    @Test
    public void keyArrivingWhileTheActivityRunsIsDeliveredNearAJsStart() {
        Robolectric.buildActivity(MainActivity.class).setup();
        InitJSTask.start(app, true);
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        // Nine seconds after the start there is no key yet, so nothing is sent; the key is sent as
        // soon as it arrives.
        assertNull(shadowOf(app).getNextStartedActivity());
        sendReferrer("com.android.vending.INSTALL_REFERRER", "KEY-2");
        assertEquals("KEY-2", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void keyTenSecondsFromTheJsStartIsNotDelivered() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        sendReferrer("com.android.vending.INSTALL_REFERRER", "KEY-3");
        // Ten seconds separate the key from the start, so there is no deep link even when the
        // activity is created again.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        InitJSTask.start(app, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void sendReferrer(String action, String referrer) {
        // The explicit component delivers the broadcast straight to the receiver whatever its
        // action, so rejecting other actions is the receiver's own check.
        Intent intent = new Intent(action).setComponent(new ComponentName(app, OptimoReferrerReceiver.class));
        if (referrer != null) {
            intent.putExtra("referrer", referrer);
        }
        app.sendBroadcast(intent);
        // Idling runs the receiver and any work it posts before the caller reads preferences.
        ShadowLooper.idleMainLooper();
    }
}
