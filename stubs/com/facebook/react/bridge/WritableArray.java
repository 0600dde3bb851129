// Stand-in for React Native's runtime (RN 0.70): an array that Java fills for JavaScript.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushMap(ReadableMap map);
}
