// Stand-in for React Native's runtime (RN 0.70): gets the answer to a permission request.
package com.facebook.react.modules.core;

public interface PermissionListener {
    /** True when the listener is done and can be dropped. */
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
