// Stand-in for React Native's runtime (RN 0.70): a module that JavaScript knows by its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void onCatalystInstanceDestroy();
}
