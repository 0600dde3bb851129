// Stand-in for React Native's runtime (RN 0.70): a map passed between Java and JavaScript.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    String getString(String name);

    /** The entries as plain Java values, nested maps and arrays converted too. */
    HashMap<String, Object> toHashMap();
}
