/*
 * Robolectric tests that launch MainActivity and then read the app's native modules through
 * JsSide. One test checks that each of the eight JS names resolves to a module. The other checks
 * that OptimoIntl's constants follow the JVM default locale as it is at each getConstants call.
 */
package com.melbetor.melbetor;

import com.facebook.react.bridge.ReactContextBaseJavaModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsWithItsEightModules() {
        // The activity runs through create, start and resume first, so modules are taken from the
        // app as it stands after a normal launch.
        Robolectric.buildActivity(MainActivity.class).setup();
        JsSide js = JsSide.load();
        for (String name : new String[] {"InitJSModule", "OptimoIntl", "OptimoLicensing", "OptimoImage",
            "PlayServicesModule", "OptimoLinking", "OptimoPermissions", "LocationTracker"}) {
            // The module name is the assertion message, so a failure names the missing module.
            assertNotNull(name, js.module(name));
        }
    }

    @Test
    public void intlConstantsFollowTheDefaultLocale() {
        // The default locale is process-wide, so it is saved here and put back in finally, where
        // later tests see the original even if an assertion fails.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            Robolectric.buildActivity(MainActivity.class).setup();
            ReactContextBaseJavaModule intl = JsSide.load().module("OptimoIntl");
            Map<String, Object> de = intl.getConstants();
            assertEquals("DE", de.get("country"));
            assertEquals("de", de.get("language"));
            assertEquals(",", de.get("decimalSeparator"));
            assertEquals(".", de.get("groupingSeparator"));

            // The same module instance is asked again after the switch, so its constants must be
            // worked out on each call and not fixed when the module was made.
            Locale.setDefault(Locale.US);
            Map<String, Object> us = intl.getConstants();
            assertEquals("US", us.get("country"));
            assertEquals("en", us.get("language"));
            assertEquals(".", us.get("decimalSeparator"));
            assertEquals(",", us.get("groupingSeparator"));
        } finally {
            Locale.setDefault(before);
        }
    }
}
