// Stand-in for React Native's runtime (RN 0.70): a ReadableArray/WritableArray over a plain Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray implements WritableArray {
    private final ArrayList<Object> mBackingList = new ArrayList<>();

    public WritableNativeArray() {
    }

    @Override
    public void pushMap(ReadableMap map) {
        // Any ReadableMap is kept here, whereas React Native's own array rejects maps that are not
        // native.
        mBackingList.add(map);
    }

    @Override
    public int size() {
        return mBackingList.size();
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> result = new ArrayList<>();
        for (Object value : mBackingList) {
            result.add(JavaOnlyMap.toJavaValue(value));
        }
        return result;
    }

    @Override
    public String toString() {
        return toArrayList().toString();
    }
}
