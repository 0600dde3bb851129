// Stand-in for React Native's runtime (RN 0.70): an activity that asks Android for permissions.
package com.facebook.react.modules.core;

public interface PermissionAwareActivity {
    void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);
}
