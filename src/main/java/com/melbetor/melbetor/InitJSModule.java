/*
 * Exposes a React Native native module named InitJSModule. Its constructor installs the
 * crash-restarting default exception handler, and its one JS-callable method schedules InitJSTask
 * to start again after a delay.
 */
package com.melbetor.melbetor;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

public class InitJSModule extends ReactContextBaseJavaModule {
    private static String TAG = "InitJSModule";

    // Delay before retrying, giving the React Native initialisation time to complete.
    private static long RETRY_DELAY_MS = 1000;

    public InitJSModule(ReactApplicationContext reactContext) {
        super(reactContext);
        initExceptionHandler();
    }

    @ReactMethod
    public void retryInitJSTask(boolean fromForeground) {
        // The task restarts on the UI thread after RETRY_DELAY_MS (1000 ms).
        UiThreadUtil.runOnUiThread(new Runnable() {
            public void run() {
                // fromForeground decides whether InitJSTask.start launches a foreground service
                // with a notification or a plain background service.
                InitJSTask.start(getReactApplicationContext(), fromForeground);
            }
        }, RETRY_DELAY_MS);
    }
    private void initExceptionHandler() {
        try {
            // A failure here is only logged, so the module is still created and registered even
            // without the restart-on-crash handler.
            OptimoExceptionHandler.enable(getReactApplicationContext().getBaseContext());
        } catch(Exception e) {
            Log.e(TAG, "Error initialising OptimoExceptionHandler", e);
        }
    }

    @Override
    public String getName() {
        return "InitJSModule";
    }
}
