/*
 * Holds pending promises grouped by key in a static map so that other native code can settle them
 * later. Each added promise is rejected with ERR_TIMEOUT after ten seconds unless it is resolved
 * first. Every map access locks ServiceUtil.class, and each path settles a promise only after
 * removing it under that lock.
 */
package com.melbetor.melbetor;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Promise;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ServiceUtil {
    private static long PROMISE_TIMEOUT_MS = 10000;
    private static Map<String, List<Promise>> promisesMap = new HashMap<>();

    public static void addPromise(final Promise promise, final String key) {
        synchronized (ServiceUtil.class) {
            if (!promisesMap.containsKey(key))
                promisesMap.put(key, new LinkedList<Promise>());
            final List<Promise> promises = promisesMap.get(key);
            // Adding the same promise twice under one key is ignored and starts no second timer.
            if (promises.contains(promise))
                return;
            promises.add(promise);
        }

        // The timer runs on the main looper. If a resolve already took the promise out, the timer
        // finds nothing to remove and does nothing.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (ServiceUtil.class) {
                    final List<Promise> promises = promisesMap.get(key);
                    if (promises == null || !promises.remove(promise))
                        return;
                }
                promise.reject("ERR_TIMEOUT", "Timeout reached for promise with key: " + key);
            }
        }, PROMISE_TIMEOUT_MS);
    }

    public static void resolve(final String key) {
        final List<Promise> promises;
        synchronized (ServiceUtil.class) { // ensure resolve is atomic
            // Removing the whole list means promises added under this key afterwards start a new
            // list and wait for the next resolve.
            promises = promisesMap.remove(key);
        }

        if (promises == null)
            return;

        for (Promise p : promises)
            p.resolve(null);
    }

    /**
     * Settles one promise and leaves the others under the key pending. Does nothing when the key
     * has no list or the promise is no longer in it.
     */
    public static void resolveSinglePromise(final Promise promise, final String key) {
        synchronized (ServiceUtil.class) { // ensure resolve is atomic
            final List<Promise> promises = promisesMap.get(key);
            if (promises == null || !promises.remove(promise))
                return;
        }
        promise.resolve(null);
    }
}
