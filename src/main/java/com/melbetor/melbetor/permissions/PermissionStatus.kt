/*
 * Holds a permission status string plus whether Android would show a rationale, built either from
 * a checked status or from a request's grant result. wasPermanentlyDenied reports true only when
 * the permission is not granted and no rationale was due before or after the request. For example,
 * denied with rationale false both times gives true; a rationale before the request gives false.
 */
package com.melbetor.melbetor.permissions

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat

class PermissionStatus(private val status: String, val shouldShowRationale: Boolean) {
  fun isGranted(): Boolean {
    return status == OptimoPermissions.GRANTED
  }

  fun isUnavailable(): Boolean {
    return status == OptimoPermissions.UNAVAILABLE
  }

  fun wasPermanentlyDenied(before: PermissionStatus?): Boolean {
    return before != null && !isGranted() && !before.shouldShowRationale && !this.shouldShowRationale
  }

  companion object {
    fun fromPermissionGrantStatus(
        permission: String,
        grantStatus: Int,
        activity: Activity?,
    ): PermissionStatus {
      val status =
          if (grantStatus == PackageManager.PERMISSION_GRANTED) OptimoPermissions.GRANTED
          else OptimoPermissions.DENIED
      // No rationale is asked for once granted or when there is no activity, so both of those
      // cases give false.
      val shouldShowRationale =
          status != OptimoPermissions.GRANTED &&
              activity != null &&
              ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

      return PermissionStatus(status, shouldShowRationale)
    }
  }
}
