// Stand-in for React Native's runtime (RN 0.70): makes the maps passed to JavaScript.
package com.facebook.react.bridge;

import android.os.Bundle;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    /** Copies a bundle's entries; a nested bundle becomes a nested map. */
    public static WritableMap fromBundle(Bundle bundle) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            map.put(key, value instanceof Bundle ? fromBundle((Bundle) value) : value);
        }
        return map;
    }
}
