// Stand-in for React Native's runtime (RN 0.70): a module implemented on the JavaScript side.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
