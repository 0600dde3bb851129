// Stand-in for React Native's runtime (RN 0.70): a service that runs headless JavaScript tasks. It
// holds a wake lock and hands each task to the JavaScript side's AppRegistry.
package com.facebook.react;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.modules.appregistry.AppRegistry;

/**
 * React Native's service calls getTaskConfig and startTask from onStartCommand, which this stub
 * lacks.
 */
public abstract class HeadlessJsTaskService extends Service {
    private static PowerManager.WakeLock sWakeLock;
    private static int sLastTaskId = 0;

    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        return null;
    }

    protected void startTask(HeadlessJsTaskConfig taskConfig) {
        acquireWakeLockNow(this);
        ReactNativeHost host = ((ReactApplication) getApplication()).getReactNativeHost();
        // React Native's service starts tasks through HeadlessJsTaskContext, which tracks them and
        // their timeouts.
        host.getReactInstanceManager().getOrCreateReactContext().getJSModule(AppRegistry.class)
            .startHeadlessTask(++sLastTaskId, taskConfig.getTaskKey(), taskConfig.getData());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (HeadlessJsTaskService.class) {
            if (sWakeLock != null && sWakeLock.isHeld()) {
                sWakeLock.release();
            }
        }
    }

    public static void acquireWakeLockNow(Context context) {
        synchronized (HeadlessJsTaskService.class) {
            if (sWakeLock == null || !sWakeLock.isHeld()) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                sWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService.class.getCanonicalName());
                sWakeLock.setReferenceCounted(false);
                sWakeLock.acquire();
            }
        }
    }
}
