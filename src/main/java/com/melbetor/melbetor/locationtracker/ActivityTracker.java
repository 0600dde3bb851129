/*
 * Tracks the user's latest detected activity from Play services Activity Recognition, together
 * with the elapsed-realtime timestamp at which it was seen. start registers a broadcast receiver
 * for a package-scoped action. It then asks for transition updates and continuous sampling
 * updates, both delivered to that action; stop removes both requests and unregisters the receiver.
 * ActivityReceiver writes the shared public fields mDetectedActivity and mElapsedRealTimeNanos,
 * and it accepts only results that are not older than the stored timestamp. Any transition result
 * also ends sampling, and getLastActivity reads the stored activity back.
 */
package com.melbetor.melbetor.locationtracker;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/*
 * Requests activity context updates from Google Play Activity Recognition Service,
 * stores the last most probable activity along with last timestamp.
 */
public class ActivityTracker {

  private static final String TAG = "ActivityTracker";
  /**
   * The PendingIntents and the receiver's IntentFilter both use this action, so the two must stay
   * equal for results to arrive.
   */
  private static final String DETECT_ACTIVITY_ACTION =
    "com.melbetor.melbetor.locationtracker.DETECTED_ACTIVITY_UPDATE";


  private final Context mContext;
  private final ActivityRecognitionClient mRecognitionClient;
  private final PendingIntent mSamplingPI;
  private final PendingIntent mTransitionPI;

  /**
   * Non-null exactly while the receiver is registered; stop uses it to decide whether there is
   * anything to undo.
   */
  private ActivityReceiver mActivityReceiver;
  /**
   * Each flag records whether its update request is outstanding, so each removal call is made at
   * most once per request.
   */
  private boolean samplingUpdatesRequested = false;
  private boolean transitionUpdatesRequested = false;

  /**
   * In nanoseconds on the elapsed-realtime clock. It starts at -1, so the first result with any
   * non-negative timestamp is stored, and both receiver paths compare against it.
   */
  public long mElapsedRealTimeNanos;
  public DetectedActivity mDetectedActivity;


  ActivityTracker(Context context) {
    mElapsedRealTimeNanos = -1;
    mDetectedActivity = RichLocation.UNKNOWN_ACTIVITY;
    mContext = context;

    mRecognitionClient = ActivityRecognition.getClient(context);
    final Intent intent = new Intent(DETECT_ACTIVITY_ACTION).setPackage(context.getPackageName());
    // From Android 12 a PendingIntent must declare its mutability. It is mutable so Play services
    // can add the result extras to the broadcast, and its package keeps it to this app.
    final int mutableBit = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
    mSamplingPI = PendingIntent.getBroadcast(context, 0, intent, mutableBit);
    mTransitionPI = PendingIntent.getBroadcast(context, 0, intent, mutableBit);
  }

  public void start() {
    // Calling stop first makes start restartable: a second start unregisters the old receiver and
    // removes the old requests instead of registering twice.
    stop();
    mActivityReceiver = new ActivityReceiver();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // Not exported: only this app's own PendingIntents reach the receiver.
      mContext.registerReceiver(mActivityReceiver, new IntentFilter(DETECT_ACTIVITY_ACTION), Context.RECEIVER_NOT_EXPORTED);
    } else {
      mContext.registerReceiver(mActivityReceiver, new IntentFilter(DETECT_ACTIVITY_ACTION));
    }
    // The receiver is registered before updates are requested, so a result broadcast right after
    // the request is not dropped.
    requestTransitionUpdates();
    requestSamplingUpdates();
  }

  public void stop() {
    // Nothing was started, so there is no receiver to unregister; unregistering a receiver that
    // was never registered would throw IllegalArgumentException.
    if (mActivityReceiver == null) {
      return;
    }
    stopSamplingUpdates();
    stopTransitionUpdates();
    mContext.unregisterReceiver(mActivityReceiver);
    mActivityReceiver = null;
  }

  /*
   * Maintains the most recent detected activity by timestamp.
   */
  public class ActivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Sampling results are checked first; an intent that carries neither kind of result is only
      // logged.
      if (ActivityRecognitionResult.hasResult(intent)) {
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        storeRecognitionResult(result);
      } else if (ActivityTransitionResult.hasResult(intent)) {
        ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
        storeTransitionResult(result);

        // If the device enters in any not-unknown state, we can stop sampling,
        // as this is considered to be a confident detection.
        stopSamplingUpdates();
      } else {
        Log.w(TAG, "Received an intent that's not an activity change/sample");
      }
    }

    private void storeRecognitionResult(ActivityRecognitionResult result) {
      if (result == null) {
        return;
      }

      Log.i(TAG, "Received activity sample " + result.toString());
      final DetectedActivity detectedActivity = result.getMostProbableActivity();
      // TILTING samples are dropped entirely and do not advance the timestamp.
      if (detectedActivity.getType() == DetectedActivity.TILTING) {
        return;
      }

      // In case a transaction event is received, do not set the detected activity.
      final long timestampNanos = ClockUtil.millisToNanos(result.getElapsedRealtimeMillis());
      // Only a strictly newer sample wins, so a sample with the same timestamp as a stored
      // transition does not replace it. For example, a sample at 5000 ms becomes 5,000,000,000 ns,
      // which beats the initial -1 and is stored.
      if (timestampNanos > mElapsedRealTimeNanos) {
         mDetectedActivity = detectedActivity;
         mElapsedRealTimeNanos = timestampNanos;
       }
     }

     private void storeTransitionResult(ActivityTransitionResult result) {
      if (result == null) {
        return;
      }

      Log.i(TAG, "Received activity change event " + result.toString());
      List<ActivityTransitionEvent> events = result.getTransitionEvents();
      // Events are applied in list order, and each accepted event raises the threshold. A later
      // event in the same batch that is older than an earlier one is skipped, while an event equal
      // to the stored timestamp is still accepted.
      for (ActivityTransitionEvent event : events) {
        // Ignore all the events that are before the activity start
        // as they might be an older activity.
        if (event.getElapsedRealTimeNanos() < mElapsedRealTimeNanos) {
          continue;
        }

        mElapsedRealTimeNanos = event.getElapsedRealTimeNanos();
        // Exiting any tracked activity resets the state to unknown. Entering one stores it with
        // confidence 100, because a transition event gives no confidence value.
        if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_EXIT) {
          mDetectedActivity = RichLocation.UNKNOWN_ACTIVITY;
        } else {
          mDetectedActivity = new DetectedActivity(event.getActivityType(), 100);
        }
      }
    }
  }

  /**
   * Returns the shared field as is; it is RichLocation.UNKNOWN_ACTIVITY before any result and
   * after an exit event.
   */
  public DetectedActivity getLastActivity() {
    return mDetectedActivity;
  }

  void requestTransitionUpdates() {
    ActivityTransitionRequest request = buildTransitionRequest();
    Task<Void> task = mRecognitionClient.requestActivityTransitionUpdates(request, mTransitionPI);
    // The flag is set with the request, so stopTransitionUpdates also removes a still-pending one.
    transitionUpdatesRequested = true;
    // The listeners only log. A failed request leaves transitionUpdatesRequested true, so a later
    // stop still calls remove.
    task.addOnSuccessListener(new OnSuccessListener<Void>() {
      @Override
      public void onSuccess(Void aVoid) {
        Log.i(TAG, "Success with requesting transition updates");
      }
    });
    task.addOnFailureListener(new OnFailureListener() {
      @Override
      public void onFailure(Exception e) {
        Log.e(TAG, "Failed with requesting transition updates", e);
      }
    });
  }

  void requestSamplingUpdates() {
    // An interval of 0 ms asks Play services for samples as often as it can give them; sampling
    // continues until a transition result or stop removes it.
    Task<Void> task = mRecognitionClient.requestActivityUpdates(0, mSamplingPI);
    samplingUpdatesRequested = true;
    task.addOnSuccessListener(new OnSuccessListener<Void>() {
      @Override
      public void onSuccess(Void aVoid) {
        Log.i(TAG, "Success with requesting activity sampling updates");
      }
    });
    task.addOnFailureListener(new OnFailureListener() {
      @Override
      public void onFailure(Exception e) {
        Log.e(TAG, "Failed with requesting activity sampling updates", e);
      }
    });
  }

  void stopTransitionUpdates() {
    // Removal is only requested for updates that were requested, and repeated calls do nothing.
    if (!transitionUpdatesRequested) {
      return;
    }
    Log.i(TAG, "Stopping activity transition updates");
    mRecognitionClient.removeActivityTransitionUpdates(mTransitionPI);
    transitionUpdatesRequested = false;
  }

  /**
   * Called from the receiver on every transition result and again from stop; the flag turns the
   * later call into a no-op.
   */
  void stopSamplingUpdates() {
    if (!samplingUpdatesRequested) {
      return;
    }
    Log.i(TAG, "Stopping activity sampling updates");
    mRecognitionClient.removeActivityUpdates(mSamplingPI);
    samplingUpdatesRequested = false;
  }

  private ActivityTransitionRequest buildTransitionRequest() {
    // Six activity types, each with an enter and an exit transition, give a request of twelve
    // transitions.
    int transitions[] = new int[] {
      DetectedActivity.IN_VEHICLE,
      DetectedActivity.ON_BICYCLE,
      DetectedActivity.STILL,
      DetectedActivity.WALKING,
      DetectedActivity.ON_FOOT,
      DetectedActivity.RUNNING,
    };

    List<ActivityTransition> list = new ArrayList<>();
    for (int i = 0; i < transitions.length; ++i) {
      int activityType = transitions[i];
      list.add(new ActivityTransition.Builder()
        .setActivityType(activityType)
        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
        .build());
      list.add(new ActivityTransition.Builder()
        .setActivityType(activityType)
        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
        .build());
    }
    return new ActivityTransitionRequest(list);
  }
}
