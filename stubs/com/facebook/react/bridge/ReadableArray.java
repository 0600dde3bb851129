// Stand-in for React Native's runtime (RN 0.70): an array passed between Java and JavaScript.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    int size();

    /** The elements as plain Java values, nested maps converted too. */
    ArrayList<Object> toArrayList();
}
