// Stand-in for React Native's runtime (RN 0.70): an application that hosts React Native.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
