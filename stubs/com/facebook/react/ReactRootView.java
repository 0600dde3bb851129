// Stand-in for React Native's runtime (RN 0.70): the view a JavaScript component is drawn into. It
// asks the JavaScript side's AppRegistry to run the component.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.appregistry.AppRegistry;

public class ReactRootView extends FrameLayout {
    private boolean mIsFabric;
    private String mJSModuleName;

    public ReactRootView(Context context) {
        super(context);
    }

    public void setIsFabric(boolean isFabric) {
        mIsFabric = isFabric;
    }

    public String getJSModuleName() {
        return mJSModuleName;
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
        mJSModuleName = moduleName;
        WritableMap appParams = Arguments.createMap();
        appParams.putMap("initialProps", Arguments.fromBundle(initialProperties));
        if (mIsFabric) {
            appParams.putBoolean("fabric", true);
        }
        reactInstanceManager.getOrCreateReactContext().getJSModule(AppRegistry.class).runApplication(moduleName, appParams);
    }
}
