// Stand-in for React Native's runtime (RN 0.70): a headless JavaScript task to start, with its data.
package com.facebook.react.jstasks;

import com.facebook.react.bridge.WritableMap;

public class HeadlessJsTaskConfig {
    private final String mTaskKey;
    private final WritableMap mData;

    public HeadlessJsTaskConfig(String taskKey, WritableMap data, long timeout, boolean allowedInForeground) {
        mTaskKey = taskKey;
        mData = data;
    }

    public String getTaskKey() {
        return mTaskKey;
    }

    public WritableMap getData() {
        return mData;
    }
}
