// Stand-in for React Native's runtime (RN 0.70): creates the activity's root view, starts the main
// component in it and passes the activity's lifecycle to the ReactInstanceManager.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ReactActivityDelegate {
    private final Activity mActivity;
    private final String mMainComponentName;

    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        mActivity = activity;
        mMainComponentName = mainComponentName;
    }

    protected Context getContext() {
        return mActivity;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(getContext());
    }

    protected boolean isConcurrentRootEnabled() {
        return false;
    }

    protected ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) mActivity.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    protected void onCreate(Bundle savedInstanceState) {
        if (mMainComponentName == null) {
            return;
        }
        Bundle launchOptions = new Bundle();
        if (isConcurrentRootEnabled()) {
            launchOptions.putBoolean("concurrentRoot", true);
        }
        ReactRootView rootView = createRootView();
        rootView.startReactApplication(getReactInstanceManager(), mMainComponentName, launchOptions);
        mActivity.setContentView(rootView);
    }

    /**
     * React Native's delegate skips this until the host has an instance; this makes the instance
     * manager even without a main component.
     */
    protected void onResume() {
        getReactInstanceManager().onHostResume(mActivity);
    }

    /**
     * React Native's also unmounts the root view here.
     */
    protected void onDestroy() {
        getReactInstanceManager().onHostDestroy(mActivity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getReactInstanceManager().onActivityResult(mActivity, requestCode, resultCode, data);
    }
}
