/*
 * Turns the result of a single-permission system request into the promise result. It compares the
 * status after the request with the status captured before it. When the permission now looks
 * permanently denied, no system dialog seemed to appear, and the config allows opening settings,
 * it shows an open-settings dialog instead of resolving denied.
 */
package com.melbetor.melbetor.permissions

import com.facebook.react.bridge.Promise

class PermissionResultHandler(
  private val optimoPermissions: OptimoPermissions,
  private val permissionStatusBeforeReq: PermissionStatus,
  private val dialogCfg: DialogConfig,
  private val promise: Promise
) {
  fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray,
    wasDialogShown: Boolean
  ) {
    // Empty or mismatched results, for example from an interrupted request, count as denied.
    if (grantResults.isEmpty() || grantResults.size != permissions.size) {
      promise.resolve(OptimoPermissions.DENIED)
      return
    }

    // Only the first permission is examined.
    val status =
      PermissionStatus.fromPermissionGrantStatus(
        permissions[0], grantResults[0], optimoPermissions.getActivity())

    if (status.isGranted()) {
      promise.resolve(OptimoPermissions.GRANTED)
      return
    }
    if (dialogCfg.openSettingsAvailable() &&
      !wasDialogShown &&
      status.wasPermanentlyDenied(permissionStatusBeforeReq)) {
      Dialog.fromDialogConfig(dialogCfg.useOpenSettingsButton()).show(optimoPermissions.getActivity(), promise)
      return
    }

    promise.resolve(OptimoPermissions.DENIED)
  }
}
