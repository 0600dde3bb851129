/*
 * Hosts the React Native component MelbeTor with Fabric and the concurrent root turned off. It
 * keeps the status bar visible, broadcasts configuration changes, and can re-deliver a stored
 * activation key to itself as an ACTION_VIEW intent. The key, its save time and the JS start time
 * written by announceJsStarted all live in default shared preferences. The activity checks them
 * once after creation and again whenever one of those three keys changes while it is registered as
 * a listener. It only starts itself with the key as the URI when the key's time and the JS start
 * time are within ten seconds of each other.
 */
package com.melbetor.melbetor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;

public class MainActivity extends ReactActivity implements SharedPreferences.OnSharedPreferenceChangeListener  {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  protected String getMainComponentName() {
    return "MelbeTor";
  }

  public static class MainActivityDelegate extends ReactActivityDelegate {
     public MainActivityDelegate(ReactActivity activity, String mainComponentName) {
       super(activity, mainComponentName);
     }
     @Override
     protected ReactRootView createRootView() {
       ReactRootView reactRootView = new ReactRootView(getContext());
       reactRootView.setIsFabric(false);
       return reactRootView;
     }
     @Override
     protected boolean isConcurrentRootEnabled() {
       return false;
     }
  }

  public static final String SP_KEY = "activation_key";
  public static final String SP_KEY_TIME = "activation_key_time";
  /**
   * Holds the timestamp in milliseconds written by announceJsStarted each time InitJSTask is
   * started.
   */
  public static final String JS_START = "start_event";

  /**
   * This is the window in milliseconds used by okToBroadcast, compared against the absolute
   * difference of the two timestamps.
   */
  public static final int INSTALL_REFERRER_DEADLINE_MS = 10000;


  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new MainActivityDelegate(this, getMainComponentName());
  }

  @Override
  public void invokeDefaultOnBackPressed() {
    // Back at the root sends the whole task to the background instead of finishing the activity,
    // so the React context stays alive.
    moveTaskToBack(true);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The saved instance state is deliberately not passed on.
    super.onCreate(null);
  }

  // Broadcast configuration changes (e.g. light/dark mode) to listeners.
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // The intent is sent without a target class, so any receiver registered for this action
      // string receives the new Configuration as a parcelable extra.
      Intent intent = new Intent("onConfigurationChanged");
      intent.putExtra("newConfig", newConfig);
      sendBroadcast(intent);
  }

  private static SharedPreferences getPrefs(Context ctx) {
    return PreferenceManager.getDefaultSharedPreferences(ctx);
  }

  static public void announceJsStarted(Context ctx) {
    SharedPreferences prefs = getPrefs(ctx);
    if (null == prefs) {
      return;
    }
    // apply writes asynchronously. If the activity is registered as a listener, the change to
    // JS_START re-runs the activation key check.
    prefs.edit().putLong(JS_START, System.currentTimeMillis()).apply();
  }

  // Uses the intent processing of the main activity to trigger the
  // deep link processing code.
  private void broadcastActivationKeyIfOk(Context ctx, SharedPreferences prefs) {
    if (null == ctx) {
      return;
    }
    if (!okToBroadcast(prefs)) {
      return;
    }
    // okToBroadcast has already required a non-empty key, so the empty default is never used here.
    Intent mainIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(prefs.getString(SP_KEY, "")));
    mainIntent.setClass(ctx, MainActivity.class);
    startActivity(mainIntent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    showStatusBar();
  }

  // Always show the status bar on RN start.
  private void showStatusBar() {
    Window window = getWindow();
    if (null == window) {
      return;
    }
    window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  // The stored activation key is only delivered if it was saved close in
  // time to a JS start.
  private boolean okToBroadcast(SharedPreferences prefs) {
    if (null == prefs) {
      return false;
    }
    String activationKey = prefs.getString(SP_KEY, null);
    long activationKeyTime = prefs.getLong(SP_KEY_TIME, -1);
    long jsStartTime = prefs.getLong(JS_START, -1);
    // For example, a key saved at 1000 with JS started at 9500 gives a difference of 8500, which
    // is under 10000, so it is delivered. A JS start at 11500 gives 10500, which is not. Math.abs
    // lets either event come first, and -1 marks a value that was never stored.
    return (
      null != activationKey &&
      !activationKey.isEmpty() &&
      activationKeyTime != -1 &&
      jsStartTime != -1 &&
      Math.abs(jsStartTime - activationKeyTime) < INSTALL_REFERRER_DEADLINE_MS
    );
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
    if (null == key) {
      return;
    }
    // Changes to any other preference key are ignored, so unrelated writes do not relaunch the
    // activity.
    if (
      !key.equals(SP_KEY) &&
      !key.equals(JS_START) &&
      !key.equals(SP_KEY_TIME)
    ) {
      return;
    }
    broadcastActivationKeyIfOk(getApplicationContext(), sharedPreferences);
  }

  private void registerAsListener(SharedPreferences prefs) {
    if (null == prefs) {
      return;
    }
    // SharedPreferences keeps listeners only weakly. Registering the activity itself keeps the
    // listener alive as long as the activity is.
    prefs.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    Context ctx = getApplicationContext();
    if (null == ctx) {
      return;
    }
    SharedPreferences prefs = getPrefs(ctx);
    // The check runs before registering, so a key that is already stored is delivered once at
    // creation. Later changes then arrive through onSharedPreferenceChanged.
    broadcastActivationKeyIfOk(ctx, prefs);
    registerAsListener(prefs);
  }

  @Override
  protected void onDestroy() {
    // Unregistering stops preference changes from reaching this activity after it is destroyed.
    getPrefs(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }
}
