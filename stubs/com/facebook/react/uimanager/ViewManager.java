// Stand-in for React Native's runtime (RN 0.70): a native view type that a React package exports.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
