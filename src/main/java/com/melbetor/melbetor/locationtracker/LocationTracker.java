package com.melbetor.melbetor.locationtracker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Promise;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A wrapper around the FusedLocationClient.
 * In addition to standard stuff, it adds: distance tracking (odometer) and detected activity, if known.
 * <p>
 * THREAD-UNSAFE! Must be called from the UI thread.
 */
public class LocationTracker {

    /**
     * Every method here, and both handlers, must run on the main looper; the location callbacks
     * are registered on it too, so no locking is needed.
     */
    private static final String TAG = "LocationTracker";

    // Default values to use when no custom location request is specified.
    private static final int LOCATION_INTERVAL_MS = 15000;
    private static final int FASTEST_LOCATION_INTERVAL_MS = 10000;
    private static final int SMALLEST_DISPLACEMENT_METERS = 10;

    // Location-heartbeat handler config.
    private static final long HEARTBEAT_THRESHOLD_MILLIS = 60000; // 1 min

    // The interval in which to persist the state of LocationTracker to a file, so
    // that it can be restored on startup (e.g. after app kill or system kill).
    private static final long SAVE_STATE_INTERVAL_MS = 60000; // 1 min

    // Do not update odometer using location of worse accuracy.
    private static final float ODOMETER_ACCURACY = 100;

    // The file in which we persist the state of the LocationTracker.
    private static final String STATE_FILENAME = "location_tracker_state.txt";

    // Age after which the last location is repeated as a heartbeat.
    private static final long HEARTBEAT_THRESHOLD_NANOS = ClockUtil.millisToNanos(HEARTBEAT_THRESHOLD_MILLIS);

    private final Context mContext;

    private final FusedLocationProviderClient mLocationClient;
    private final RichLocationCallback mRichLocationCallback;
    private final ActivityTracker mActivityTracker;
    private final BatteryMonitor mBatteryMonitor;

    private boolean mIsStarted;
    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;
    private RichLocationResult mLastLocationResult;
    private RichLocation mLastAccurateLocation;

    private final Handler mHeartbeatHandler;
    private final Handler mSaveStateHandler;

    private RandomAccessFile mStateFile;

    /**
     * Reads the persisted state before tracking starts, so the last location and the odometer base
     * survive a process restart.
     */
    LocationTracker(Context context, RichLocationCallback callback) {
        mContext = context;
        mRichLocationCallback = callback;
        mLastLocationResult = new RichLocationResult();
        mActivityTracker = new ActivityTracker(context);
        mBatteryMonitor = new BatteryMonitor(context);
        mIsStarted = false;
        mLocationRequest = createLocationRequest();
        mLocationClient = LocationServices.getFusedLocationProviderClient(context);
        // Re-emits the last location as a HEARTBEAT once it is at least HEARTBEAT_THRESHOLD old.
        // Listeners then get a location about once a minute, even when the fused provider stays
        // silent, for example while standing still under the 10 m displacement filter.
        mHeartbeatHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (!mIsStarted) {
                    // Tracking was stopped, no more messages to the heartbeat.
                    return;
                }

                // With nothing to deliver to, the loop keeps itself alive rather than ending.
                if (mRichLocationCallback == null) {
                    schedule();
                    return;
                }

                final RichLocation lastLocation = mLastLocationResult.getLastLocation();

                if (lastLocation == null) {
                    schedule();
                    return;
                }

                final long age = lastLocation.getAgeNanos();
                // Example: the last location is 45 s old, so the next check is in 60 - 45 = 15 s.
                // A check right on time sees age >= threshold and fires.
                if (age < HEARTBEAT_THRESHOLD_NANOS) {
                    // Schedule to trigger at the exact time when the last location is visible as too old.
                    // Note: interval is always positive.
                    schedule(HEARTBEAT_THRESHOLD_NANOS - age);
                    return;
                }

                // updateTimestamp makes the heartbeat fresh. Its age restarts at zero, so the
                // following heartbeat comes a full threshold later unless a real fix arrives
                // first.
                final RichLocation heartbeatLocation = new RichLocation(lastLocation)
                    .setEvent(RichLocation.Event.HEARTBEAT);

                heartbeatLocation.updateTimestamp();

                // Always set as only location and reschedule.
                setSingleLocation(heartbeatLocation);

                Log.d(TAG, "Firing heartbeat location");

                // Unsynced write, which is cheaper. The save-state handler does the synced write
                // once a minute.
                saveState(false);
                mRichLocationCallback.onLocationResult(mLastLocationResult);
                this.schedule();
            }

            private void schedule(long interval) {
                Log.d(TAG, "Schedule in: " + (ClockUtil.nanosToMillis(interval) / 1000.0) + " seconds.");
                this.sendEmptyMessageDelayed(0, ClockUtil.nanosToMillis(interval));
            }

            private void schedule() {
                this.schedule(HEARTBEAT_THRESHOLD_NANOS);
            }
        };
        // Forces the state to disk every SAVE_STATE_INTERVAL_MS while tracking. The first run
        // happens immediately on start.
        mSaveStateHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (!mIsStarted) {
                    // Tracking was stopped, no more state saving.
                    return;
                }

                saveState(true);

                this.sendEmptyMessageDelayed(0, SAVE_STATE_INTERVAL_MS);
            }
        };

        // Opens the state file and keeps it open. saveState and loadState reuse the same handle.
        loadState();
    }

    /**
     * Use the configured location request to start listening to updates.
     * Requires location permissions.
     * Will do nothing if already started.
     *
     * @throws LocationTrackerException If the location permission is missing.
     */
    public void start() throws LocationTrackerException {
        Log.i(TAG, "Starting location tracking");

        if (mIsStarted) {
            Log.w(TAG, "Not starting again because location tracker was already started.");
            return;
        }

        if (!checkPermissions()) {
            throw new LocationTrackerException("ERR_PERMISSIONS");
        }

        try {
            // Set before the handlers are started, so their first messages see a started tracker.
            mIsStarted = true;

            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // An empty batch must not replace the last result, or the heartbeat and the
                    // getCurrentPosition cache would lose their location.
                    if (locationResult.getLocations().size() == 0) {
                        return;
                    }

                    Log.d(TAG, "Got new location(s)");

                    mLastLocationResult = new RichLocationResult();

                    for (Location location : locationResult.getLocations()) {
                        mLastLocationResult.add(makeRichLocation(location));
                        // Runs after each add, so a later location in the same batch extends the
                        // odometer from an earlier accurate one.
                        updateLastAccurateLocation();
                    }

                    saveState(false);
                    mRichLocationCallback.onLocationResult(mLastLocationResult);
                }
            };

            mActivityTracker.start();

            // Delivered on the main looper to keep the single-thread contract.
            mLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper());

            startHeartbeatHandler();
            startSaveStateHandler();
        } catch (SecurityException securityException) {
            Log.e(TAG, "Lost location permission. Could not request updates. " + securityException);
            throw new LocationTrackerException("ERR_PERMISSIONS");
        }
    }

    public void stop() {
        // Closed even when not started, because the constructor opened it. A later saveState or
        // loadState reopens it.
        closeStateFile();

        if (!mIsStarted) {
            return;
        }

        Log.i(TAG, "Stopping location tracker");

        mActivityTracker.stop();
        mLocationClient.removeLocationUpdates(mLocationCallback);
        stopHeartbeatHandler();
        stopSaveStateHandler();

        // Clears the cached result. mLastAccurateLocation is kept, so the odometer continues
        // across stop and start.
        mLastLocationResult = new RichLocationResult();
        mIsStarted = false;
    }


    /**
     * timeout and maxAge are in milliseconds. resetOdometer drops the odometer base before the
     * returned location is built. That location therefore adds no distance, and it becomes the new
     * base if its accuracy is within ODOMETER_ACCURACY.
     */
    public void getCurrentPosition(final Promise promise, final long timeout, final long maxAge, final boolean resetOdometer) {
        // If we have a cached location, return it.
        final long maxAgeNanos = ClockUtil.millisToNanos(maxAge);
        final RichLocation cached = mLastLocationResult.getLastLocation();

        if (cached != null && cached.getAgeNanos() < maxAgeNanos) {
            Log.d(TAG, "Found an old location: " + cached.toString());

            if (resetOdometer) {
                mLastAccurateLocation = null;
            }

            // Rebuilt from the raw coords, so the event, activity, charging flag and odometer
            // reflect the moment of the call.
            promise.resolve(setSingleLocation(makeRichLocation(cached.coords)).dump());

            return;
        }

        // Otherwise, request a new single location.
        final LocationRequest singleLocationRequest = this.createSingleLocationRequest(timeout);

        final long tStartMillis = SystemClock.elapsedRealtime();
        // A one-element array lets the anonymous callback and the timeout flip the flag. It ignores
        // any delivery that arrives after removeLocationUpdates or the timeout.
        final boolean[] finished = new boolean[]{false};

        try {
            mLocationClient.requestLocationUpdates(singleLocationRequest, new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (finished[0]) {
                        return;
                    }

                    finished[0] = true;
                    mLocationClient.removeLocationUpdates(this);

                    final Location loc = locationResult.getLastLocation();

                    if (loc == null) {
                        promise.reject("ERR_NO_LOCATION", "Callback didn't return a location.");
                        return;
                    }

                    // Reject a location that arrived after the timeout.
                    if (SystemClock.elapsedRealtime() - tStartMillis > timeout) {
                        promise.reject("ERR_TIMEOUT", "Timeout exceeded.");
                        return;
                    }

                    if (resetOdometer) {
                        mLastAccurateLocation = null;
                    }

                    promise.resolve(setSingleLocation(makeRichLocation(loc)).dump());
                }
            }, Looper.getMainLooper());
            // A request that expires without a fix gets no callback, so the timeout rejects here.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (finished[0]) {
                        return;
                    }
                    finished[0] = true;
                    promise.reject("ERR_TIMEOUT", "Timeout exceeded.");
                }
            }, timeout);
        } catch (SecurityException securityException) {
            Log.e(TAG, "Lost location permission. Could not request updates. " + securityException);
            promise.reject(new LocationTrackerException("ERR_PERMISSIONS"));
        }
    }


    public LocationRequest getLocationRequest() {
        return mLocationRequest;
    }


    /**
     * One update, no interval, and the request expires after timeout ms.
     */
    private LocationRequest createSingleLocationRequest(long timeout) {
        return LocationRequest.create()
            .setWaitForAccurateLocation(false)
            .setNumUpdates(1)
            .setExpirationDuration(timeout)
            .setInterval(0)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }


    /**
     * Defaults: a 15 s interval, no faster than 10 s, and only after 10 m of movement.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = LocationRequest.create();

        locationRequest.setWaitForAccurateLocation(false);
        locationRequest.setInterval(LOCATION_INTERVAL_MS);
        locationRequest.setFastestInterval(FASTEST_LOCATION_INTERVAL_MS);
        locationRequest.setSmallestDisplacement(SMALLEST_DISPLACEMENT_METERS);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        return locationRequest;
    }

    /**
     * Only fine location is checked; coarse alone counts as missing.
     */
    private boolean checkPermissions() {
        int permissionState = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            Log.w(TAG, "Location permissions not granted");
            return false;
        }
    }

    /**
     * Starts the handler for receiving periodic locations due to heartbeat requirements.
     * <p>
     * Send him messages to fire it instantly, or send delayed if you want more tricky schedules.
     */
    private void startHeartbeatHandler() {
        // Clears any queued message first, so a second start cannot run two heartbeat chains. The
        // immediate message's handler schedules the next one.
        this.stopHeartbeatHandler();

        Log.i(TAG, "Starting location heartbeat handler.");

        mHeartbeatHandler.sendEmptyMessage(0);
    }

    private void stopHeartbeatHandler() {
        mHeartbeatHandler.removeMessages(0);
    }


    private void startSaveStateHandler() {
        this.stopSaveStateHandler();
        mSaveStateHandler.sendEmptyMessage(0);
    }

    private void stopSaveStateHandler() {
        mSaveStateHandler.removeMessages(0);
    }


    /**
     * Convert a location to an RichLocation, updating it with the lazily loaded and derived data.
     *
     * @param loc The base location.
     * @return The rich location, with the odometer updated if the base location is accurate enough.
     */
    private RichLocation makeRichLocation(Location loc) {
        final RichLocation richLoc = new RichLocation(loc)
            .setEvent(RichLocation.Event.MOTION_CHANGE)
            .setActivity(mActivityTracker.getLastActivity())
            .setIsCharging(mBatteryMonitor.checkIsChargingNow());

        // Example: base odometer 1200 m and a new fix 35 m away with accuracy 20 m gives 1235 m.
        // With accuracy 150 m, nothing is added.
        if (mLastAccurateLocation == null || loc.getAccuracy() > ODOMETER_ACCURACY) {
            return richLoc;
        } else {
            return richLoc.setOdometer(mLastAccurateLocation.odometer + mLastAccurateLocation.coords.distanceTo(loc));
        }
    }

    /**
     * Set a new single location and update the last accurate location.
     *
     * @param loc The location.
     * @return The location, as passed on input.
     */
    private RichLocation setSingleLocation(RichLocation loc) {
        // Replaces the whole result, not just its last entry.
        mLastLocationResult = RichLocationResult.createSingle(loc);
        updateLastAccurateLocation();

        return loc;
    }

    /**
     * Updates the last accurate location, if new location is accurate enough compared to ODOMETER_ACCURACY.
     */
    private void updateLastAccurateLocation() {
        final RichLocation cur = mLastLocationResult.getLastLocation();

        if (cur == null) {
            return;
        }

        // Inclusive: an accuracy of exactly 100 m becomes the new base.
        if (cur.coords.getAccuracy() <= ODOMETER_ACCURACY) {
            mLastAccurateLocation = cur;
        }
    }

    /**
     * Save private variables to a file.
     *
     * @param sync True if the file should be synced to the filesystem. This costs more energy, but provides guaranties.
     */
    public void saveState(boolean sync) {
        openStateFile();

        if (mStateFile == null) {
            return;
        }

        try {
            String json = toJson().toString();

            // Truncate first so no bytes of a longer previous state remain after the new one.
            mStateFile.setLength(0);
            // writeUTF writes a 2-byte length prefix, so JSON over 65535 encoded bytes throws
            // UTFDataFormatException, which is logged below.
            mStateFile.writeUTF(json);

            if (sync) {
                // Flushes the content without the metadata.
                mStateFile.getChannel().force(false);
            }

            // Rewinds so the next readUTF or write starts at the prefix.
            mStateFile.seek(0);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Error while saving the location state: " + e);
        }
    }


    /**
     * Load private variables from a file.
     */
    public void loadState() {
        openStateFile();

        if (mStateFile == null) {
            return;
        }

        try {
            if (mStateFile.length() == 0) {
                Log.i(TAG, "State file empty - starting with an empty state.");
                return;
            }

            // Pairs with writeUTF: reads the length prefix, then that many bytes.
            String json = mStateFile.readUTF();
            mStateFile.seek(0);

            Log.d(TAG, "Read state: " + json);

            loadFromJson((JSONObject) new JSONTokener(json).nextValue());
        } catch (IOException | JSONException | ClassCastException e) {
            Log.e(TAG, "Error loading the location state: " + e);
        }
    }


    private void openStateFile() {
        if (mStateFile != null) {
            return;
        }

        try {
            File stateFile = new File(mContext.getFilesDir(), STATE_FILENAME);
            // "rw" creates the file if it does not exist. On failure mStateFile stays null, and
            // callers skip persistence.
            mStateFile = new RandomAccessFile(stateFile, "rw");
        } catch (IOException e) {
            Log.w(TAG, "Can't open the state file - continuing without state persistence...");
        }
    }

    private void closeStateFile() {
        if (mStateFile == null) {
            return;
        }

        try {
            mStateFile.close();
        } catch (IOException e) {
            Log.w(TAG, "Couldn't close the location state file: " + e);
        } finally {
            // Reset even if close fails, so the next open creates a new handle.
            mStateFile = null;
        }
    }


    public JSONObject toJson() throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("lastLocationResult", mLastLocationResult.toJson());
        // JSONObject.NULL keeps the key present. loadFromJson's isNull treats both NULL and a
        // missing key as no base.
        ret.put("lastAccurateLocation", mLastAccurateLocation == null ? JSONObject.NULL : mLastAccurateLocation.toJson());
        return ret;
    }


    public void loadFromJson(JSONObject data) throws JSONException {
        // Throws JSONException if the key is missing; loadState logs it.
        mLastLocationResult = RichLocationResult.fromJson(data.getJSONObject("lastLocationResult"));

        if (data.isNull("lastAccurateLocation")) {
            mLastAccurateLocation = null;
        } else {
            mLastAccurateLocation = RichLocation.fromJson(data.getJSONObject("lastAccurateLocation"));
        }
    }

}
