/*
 * A React Native module that checks and requests Android runtime permissions and settles each JS
 * promise with "granted", "denied" or "unavailable". The public request methods parse dialog
 * configs from JS maps and attach default cancel and open-settings listeners. They then move to
 * the UI thread, read the current status, and either resolve at once, ask the system directly, or
 * first show a rationale dialog. requestPermissions stores a callback and a start time under an
 * incrementing request code. onRequestPermissionsResult looks both up, uses the elapsed time to
 * judge whether a system dialog appeared, runs the callback and removes both entries.
 */
package com.melbetor.melbetor.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener

class OptimoPermissions(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), PermissionListener {
  companion object {
    const val E_INVALID_ACTIVITY = "Invalid activity"
    const val E_NULL_ACTIVITY = "Null activity"
    const val E_INVALID_ARGUMENTS = "Invalid arguments"
    const val ACTIVITY_TYPE = "Activity should be an instance of PermissionAwareActivity"
    const val CAN_NOT_REQUEST_PERMISSIONS = "Can't request permissions"
    const val INVALID_PRECISE_LOC_REQ = "Config should be an instance of PreciseLocationConfig"
    const val UNAVAILABLE = "unavailable"
    const val GRANTED = "granted"
    const val DENIED = "denied"
    /**
     * Threshold in milliseconds that wasDialogShown compares against the request-to-response time.
     */
    const val DIALOG_FAST_RESPONSE_MS = 400
  }

  /**
   * Pending result callbacks keyed by request code; the Boolean argument tells the callback
   * whether a system dialog seems to have been shown.
   */
  private val requestCallbacks = HashMap<Int, (Int, Array<out String>, IntArray, Boolean) -> Unit>()
  /**
   * Request start times, stored under the same codes as requestCallbacks and removed together with
   * them.
   */
  private val requestMetaData = HashMap<Int, RequestResponseMeta>()
  /**
   * Code for the next request; it goes up by one after each request, so the first request uses 0
   * and the next uses 1.
   */
  private var requestCode = 0

  @ReactMethod
  fun checkPermission(permission: String, promise: Promise) {
    // Resolves straight away on the calling thread; it needs no activity and shows no UI.
    promise.resolve(checkPermission(permission))
  }

  /**
   * Unavailable and already granted permissions resolve before any dialog is shown; a rationale
   * dialog is shown only when the system says a rationale is due.
   */
  private fun requestPermission(permission: String, dialogCfg: DialogConfig, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      if (!isActivityValid(currentActivity)) {
        promise.reject(E_INVALID_ACTIVITY, ACTIVITY_TYPE)
        return@runOnUiThread
      }

      // Read before the request so PermissionResultHandler can compare it with the status
      // afterwards when deciding whether the permission is permanently denied.
      val permissionStatusBeforeRequest = getPermissionStatus(permission)

      if (permissionStatusBeforeRequest.isUnavailable()) {
        promise.resolve(UNAVAILABLE)
        return@runOnUiThread
      }

      if (permissionStatusBeforeRequest.isGranted()) {
        promise.resolve(GRANTED)
        return@runOnUiThread
      }

      val permissionResultHandler =
          PermissionResultHandler(this, permissionStatusBeforeRequest, dialogCfg, promise)

      if (!permissionStatusBeforeRequest.shouldShowRationale) {
        requestPermissions(promise, arrayOf(permission), permissionResultHandler::onRequestPermissionsResult)
        return@runOnUiThread
      }

      // Positive starts the system request and negative resolves denied; other buttons do nothing
      // here.
      dialogCfg.useClickListener { _, which ->
        when (which) {
          DialogInterface.BUTTON_POSITIVE ->
              requestPermissions(
                  promise,
                  arrayOf(permission),
                  permissionResultHandler::onRequestPermissionsResult,
              )
          DialogInterface.BUTTON_NEGATIVE -> promise.resolve(DENIED)
        }
      }

      Dialog.fromDialogConfig(dialogCfg).show(currentActivity, promise)
    }
  }

  @ReactMethod
  fun requestPermission(permission: String, jsConfig: ReadableMap, promise: Promise) {
    // An invalid config rejects before any work is posted to the UI thread.
    val dialogCfg = DialogConfig.fromReadableMap(jsConfig)

    if (dialogCfg == null) {
      promise.reject(E_INVALID_ARGUMENTS, "Config should be an instance of DialogConfig")
      return
    }

    // Listeners must be attached before the config reaches a dialog, so that a cancelled dialog
    // resolves denied.
    setDialogDefaultClickListeners(dialogCfg, promise)

    requestPermission(permission, dialogCfg, promise)
  }

  private fun requestPreciseLocation(
      requestDialogCfg: DialogConfig,
      upgradeDialogCfg: DialogConfig,
      promise: Promise,
  ) {
    UiThreadUtil.runOnUiThread {
      if (!isActivityValid(currentActivity)) {
        promise.reject(E_INVALID_ACTIVITY, ACTIVITY_TYPE)
        return@runOnUiThread
      }

      val fineLocationPermissionStatusBeforeReq =
          getPermissionStatus(Manifest.permission.ACCESS_FINE_LOCATION)
      val coarseLocationPermissionStatusBeforeReq =
          getPermissionStatus(Manifest.permission.ACCESS_COARSE_LOCATION)

      // Only when both fine and coarse location are granted does this resolve immediately;
      // otherwise both statuses and both configs go to LocationPermissions.
      if (fineLocationPermissionStatusBeforeReq.isGranted() &&
          coarseLocationPermissionStatusBeforeReq.isGranted()) {
        promise.resolve(GRANTED)
        return@runOnUiThread
      }

      LocationPermissions(this, promise)
          .requestPrecise(
              PreciseRequest(
                  fineLocationPermissionStatusBeforeReq,
                  coarseLocationPermissionStatusBeforeReq,
                  requestDialogCfg,
                  upgradeDialogCfg))
    }
  }

  @ReactMethod
  fun requestPreciseLocation(
      requestJsConfig: ReadableMap,
      upgradeJsConfig: ReadableMap,
      promise: Promise,
  ) {
    val requestDialogCfg = DialogConfig.fromReadableMap(requestJsConfig)
    val upgradeDialogCfg = DialogConfig.fromReadableMap(upgradeJsConfig)

    // Only the upgrade config must carry a fallbackMessage; the request config only needs to
    // parse.
    if (requestDialogCfg == null ||
        upgradeDialogCfg == null ||
        upgradeDialogCfg.fallbackMessage == null) {
      promise.reject(E_INVALID_ARGUMENTS, INVALID_PRECISE_LOC_REQ)
      return
    }

    // Both configs resolve the same promise from their listeners.
    setDialogDefaultClickListeners(requestDialogCfg, promise)
    setDialogDefaultClickListeners(upgradeDialogCfg, promise)

    requestPreciseLocation(requestDialogCfg, upgradeDialogCfg, promise)
  }

  @ReactMethod
  fun openSettings(promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        tryToOpenSettings()
        promise.resolve(true)
      } catch (e: Exception) {
        // Any exception from starting the settings screen rejects with the E_INVALID_ACTIVITY
        // code.
        promise.reject(E_INVALID_ACTIVITY, e)
      }
    }
  }

  /**
   * Example: "android.permission.CAMERA" gives "CAMERA"; a string with no dot comes back
   * unchanged.
   */
  private fun getFieldName(permission: String): String {
    return permission.substringAfterLast('.')
  }

  private fun setDialogDefaultClickListeners(cfg: DialogConfig, promise: Promise) {
    cfg.onCancelListener = DialogInterface.OnCancelListener { promise.resolve(DENIED) }

    // The open-settings listener is attached only when the config allows opening settings; the
    // cancel listener is always attached.
    if (!cfg.openSettingsAvailable()) {
      return
    }

    cfg.onOpenSettingsClickListener = onDialogOpenSettingsListener(promise)
  }

  /**
   * Positive resolves denied even after settings open, because opening settings grants nothing.
   */
  private fun onDialogOpenSettingsListener(promise: Promise) =
      DialogInterface.OnClickListener { _, which ->
        when (which) {
          DialogInterface.BUTTON_POSITIVE -> {
            try {
              tryToOpenSettings()
              promise.resolve(DENIED)
            } catch (e: Exception) {
              promise.reject(E_INVALID_ACTIVITY, e)
            }
          }
          DialogInterface.BUTTON_NEGATIVE -> promise.resolve(DENIED)
        }
      }

  // A permission is known if Manifest.permission declares a field with its short name
  private fun permissionExists(permission: String): Boolean {
    return try {
      // Reflection on the running platform's Manifest.permission, so a name this SDK doesn't
      // declare makes checkPermission return unavailable.
      Manifest.permission::class.java.getField(getFieldName(permission))
      true
    } catch (e: NoSuchFieldException) {
      false
    }
  }

  private fun checkPermission(permission: String): String {
    if (!permissionExists(permission)) {
      return UNAVAILABLE
    }

    // Checked against the application context, so no activity is needed.
    val status = ContextCompat.checkSelfPermission(reactApplicationContext, permission)

    return if (status == PackageManager.PERMISSION_GRANTED) GRANTED else DENIED
  }

  override fun getName(): String {
    return "OptimoPermissions"
  }

  /**
   * Returns true when no requests are still pending, which tells React Native this listener may be
   * removed.
   */
  override fun onRequestPermissionsResult(
      requestCode: Int,
      permissions: Array<out String>,
      grantResults: IntArray,
  ): Boolean {
    val requestCallback = requestCallbacks[requestCode]

    // A code this module didn't issue invokes nothing.
    if (requestCallback == null) {
      return requestCallbacks.size == 0
    }

    val permissionMeta = requestMetaData[requestCode]

    // The response time is recorded here; a request with no metadata counts as having shown no
    // dialog.
    val wasDialogShown = permissionMeta?.let {
      it.gotResponseAt = System.currentTimeMillis()
      wasDialogShown(it)
    } ?: false

    requestCallback(requestCode, permissions, grantResults, wasDialogShown)
    requestCallbacks.remove(requestCode)
    requestMetaData.remove(requestCode)

    return requestCallbacks.size == 0
  }

  /**
   * Callers pass their own callback, which receives the request code, the permissions, the grant
   * results and whether a system dialog seems to have been shown.
   */
  fun requestPermissions(
      promise: Promise,
      permissions: Array<out String>,
      permissionResultCb: (Int, Array<out String>, IntArray, Boolean) -> Unit,
  ) {
    val activity = currentActivity

    if (!isActivityValid(activity)) {
      promise.reject(E_NULL_ACTIVITY, CAN_NOT_REQUEST_PERMISSIONS)
      return
    }

    // Both entries are stored before the activity request, so they are in place whenever the
    // result comes back.
    requestCallbacks[requestCode] = permissionResultCb
    requestMetaData[requestCode] = RequestResponseMeta(System.currentTimeMillis())

    (activity as PermissionAwareActivity)
        .requestPermissions(permissions, requestCode, this)

    requestCode++
  }

  /**
   * PermissionResultHandler uses this to build the post-request status and to show the
   * open-settings dialog.
   */
  fun getActivity(): Activity? {
    return currentActivity
  }

  private fun isActivityValid(activity: Activity?): Boolean {
    return activity != null && activity is PermissionAwareActivity
  }

  private fun getPermissionStatus(permission: String): PermissionStatus {
    val status = checkPermission(permission)
    val activity = currentActivity
    // Rationale is queried only for a status other than granted and only with a current activity;
    // otherwise it is false.
    val shouldShowRationale =
        status != GRANTED &&
            activity != null &&
            ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

    return PermissionStatus(status, shouldShowRationale)
  }

  // A response faster than DIALOG_FAST_RESPONSE_MS means the system answered without showing a dialog
  private fun wasDialogShown(permissionMeta: RequestResponseMeta): Boolean {
    // Below API 23 there are no runtime permission dialogs to time, so this always reports a
    // dialog as shown.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true
    }

    val requestedAt = permissionMeta.requestedAt
    val gotResponseAt = permissionMeta.gotResponseAt ?: return false

    // Example: requested at 1000 and answered at 1300 gives 300, which is not above 400, so no
    // dialog; answered at 1500 gives 500, so shown.
    return gotResponseAt - requestedAt > DIALOG_FAST_RESPONSE_MS
  }

  private fun tryToOpenSettings() {
    val context: Context = reactApplicationContext

    val intent = Intent()
    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    intent.addCategory(Intent.CATEGORY_DEFAULT)
    // NEW_TASK is needed because the activity is started from the application context rather than
    // from an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
    // Targets this app's own details page through a package URI.
    intent.data = Uri.fromParts("package", context.packageName, null)
    context.startActivity(intent)
  }
}
