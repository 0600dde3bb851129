/*
 * Walks through the app's startup and a few module calls, printing each outcome instead of
 * asserting anything. It reads the constants of two modules, calls licensing, Play Services,
 * linking and permission methods, and checks fine location both before and after granting it. It
 * then starts tracking with a notification config, feeds one simulated GPS fix, and stops
 * tracking. Finally it prints every JavaScript call and emitted event that JsSide recorded. call
 * finds each method reflectively and appends a JsSide.Result as the promise argument.
 */
package com.melbetor.melbetor;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.melbetor.melbetor.linking.OptimoLinking;
import com.melbetor.melbetor.permissions.OptimoPermissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's start: the app starts under Robolectric (the manifest's application, then MainActivity),
 * then the JavaScript side takes modules by their JS names, calls them and prints what comes back
 * and what is emitted. Run alone: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        JsSide js = JsSide.load();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("activity: " + activity.getClass().getName() + " showing "
            + activity.getWindow().getDecorView().findViewById(android.R.id.content));

        // getConstants is read straight from the module objects, which are cast to
        // ReactContextBaseJavaModule to reach it.
        System.out.println("OptimoIntl constants: " + ((ReactContextBaseJavaModule) js.module("OptimoIntl")).getConstants());
        System.out.println("PlayServicesModule constants: " + ((ReactContextBaseJavaModule) js.module("PlayServicesModule")).getConstants());
        call(js, "OptimoLicensing", "licensingHtml");
        call(js, "PlayServicesModule", "checkAvailability");
        call(js, "OptimoLinking", "isAppInstalled", "com.melbetor.melbetor");
        call(js, "OptimoPermissions", "checkPermission", Manifest.permission.ACCESS_FINE_LOCATION);
        // An unknown permission name, to show how the module answers a name Android does not
        // define.
        call(js, "OptimoPermissions", "checkPermission", "android.permission.NO_SUCH_PERMISSION");

        // The permission is granted only after the first check, so the second check prints the
        // changed answer.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        call(js, "OptimoPermissions", "checkPermission", Manifest.permission.ACCESS_FINE_LOCATION);
        call(js, "LocationTracker", "getProviderState");
        call(js, "LocationTracker", "startTracking", JsSide.map("channelName", "Tracking", "title", "On duty",
            "text", "Tracking your trip", "smallIcon", "drawable/notification_icon"));
        // The fix carries a wall-clock time and an elapsed-realtime stamp from the same shadow
        // clocks the tracker reads, so it arrives as current.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.0569);
        fix.setLongitude(14.5058);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Lets queued work run so the simulated fix reaches the tracker before stopTracking is
        // called.
        JsSide.idle();
        call(js, "LocationTracker", "stopTracking");
        System.out.println("JavaScript was asked to: " + js.calls);
        for (Object[] event : js.events) {
            System.out.println("emitted " + event[0] + ": " + JsSide.toJava(event[1]));
        }
    }

    /** Calls a module's method by name, as the JavaScript bridge does, and prints the promise's outcome. */
    private static void call(JsSide js, String module, String method, Object... args) throws Exception {
        Object target = js.module(module);
        for (Method m : target.getClass().getMethods()) {
            // A method matches by name and by a parameter count one above the given arguments,
            // because the promise is always the last parameter. The first match getMethods returns
            // is used.
            if (m.getName().equals(method) && m.getParameterCount() == args.length + 1) {
                // copyOf leaves a null last slot, which is then filled with the Result.
                Object[] all = java.util.Arrays.copyOf(args, args.length + 1);
                JsSide.Result result = new JsSide.Result();
                all[args.length] = result;
                m.invoke(target, all);
                System.out.println(module + "." + method + java.util.Arrays.toString(args) + " -> " + result.await());
                return;
            }
        }
        // Reached only when no public method has that name and arity.
        throw new NoSuchMethodException(module + "." + method);
    }
}
