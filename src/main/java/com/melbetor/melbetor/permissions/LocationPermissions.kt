/*
 * Runs the flow for getting precise (fine) location. requestPrecise either asks the system for
 * fine and coarse location at once or first shows an explanatory dialog. The response handler then
 * resolves the shared promise with "granted" or "denied", offers an upgrade from coarse to fine,
 * or shows a settings dialog. The latest PreciseRequest is kept so that each round of results can
 * be compared with the statuses from the round before.
 */
package com.melbetor.melbetor.permissions

import android.Manifest
import android.content.DialogInterface
import android.os.Build
import com.facebook.react.bridge.Promise

/**
 * Location permissions class built for requesting precise location.
 */
class LocationPermissions(private val optimoPermissions: OptimoPermissions, private val promise: Promise) {

    /**
     * Set by requestPrecise and overwritten after each result; the handler and
     * upgradeCoarseLocationToFine read it with !!, so requestPrecise must run first.
     */
    private var preciseRequest: PreciseRequest? = null

    internal fun requestPrecise(request: PreciseRequest) {
        preciseRequest = request

        // When neither permission needs a rationale, the system prompt is shown right away without
        // an explanatory dialog.
        if (!request.fineLocationStatus.shouldShowRationale && !request.coarseLocationStatus.shouldShowRationale) {
            optimoPermissions.requestPermissions(promise, FINE_LOCATION_PERMISSIONS, getPreciseLocationRspHandler(true))
            return
        }

        // From API 31 with coarse already granted, the dialog asks to upgrade to precise location;
        // otherwise it asks for location in general.
        val dialogConfigToUse = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && request.coarseLocationStatus.isGranted()) {
            // Desired state on android 12 if coarse location is granted. We will request fine location from user.
            request.upgradeConfig
        } else {
            request.requestConfig
        }

        // If coarse is already granted, a second coarse-only result is not followed by another
        // upgrade prompt.
        dialogConfigToUse.useClickListener(getPreciseLocationListener(!request.coarseLocationStatus.isGranted()))
        Dialog.fromDialogConfig(dialogConfigToUse).show(optimoPermissions.getActivity(), promise)
    }

    /**
     * Positive starts the system request for both permissions; negative resolves "denied"; other
     * button values are ignored.
     */
    private fun getPreciseLocationListener(shouldAskForUpgradeIfNeeded: Boolean = true): DialogInterface.OnClickListener {
        return DialogInterface.OnClickListener { _, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> optimoPermissions.requestPermissions(promise, FINE_LOCATION_PERMISSIONS, getPreciseLocationRspHandler(shouldAskForUpgradeIfNeeded))
                DialogInterface.BUTTON_NEGATIVE -> promise.resolve("denied")
            }
        }
    }

    private fun getPreciseLocationRspHandler(shouldAskForUpgradeIfNeeded: Boolean): (requestCode: Int, permissions: Array<out String>, grantResults: IntArray, wasDialogShown: Boolean) -> Unit {
        return rspHandler@{ _, permissions: Array<out String>, grantResults: IntArray, wasDialogShown: Boolean ->
            val isResultEmpty = grantResults.isEmpty() || grantResults.size != FINE_LOCATION_PERMISSIONS.size

            // Any result length other than two, such as an empty array, counts as denied.
            if (isResultEmpty) {
                promise.resolve("denied")
            } else {
                // Order can be reversed. We are not 100% sure that order is same as created.
                var fineResult = grantResults[0]
                var coarseResult = grantResults[1]
                // Example: permissions [COARSE, FINE] with grantResults [0, -1] gives fineResult
                // -1 (denied) and coarseResult 0 (granted).
                if (permissions[0] == Manifest.permission.ACCESS_COARSE_LOCATION) {
                    fineResult = grantResults[1]
                    coarseResult = grantResults[0]
                }

                val fineLocationResult = PermissionStatus.fromPermissionGrantStatus(Manifest.permission.ACCESS_FINE_LOCATION, fineResult, optimoPermissions.getActivity())
                val coarseLocationResult = PermissionStatus.fromPermissionGrantStatus(Manifest.permission.ACCESS_COARSE_LOCATION, coarseResult, optimoPermissions.getActivity())

                if (fineLocationResult.isGranted() && coarseLocationResult.isGranted()) {
                    promise.resolve("granted")
                    return@rspHandler
                }

                // Each new status is compared with the one stored before this request, so these
                // reads must come before the overwrite below.
                val wasPreviousFineLocationPermanentlyDenied = fineLocationResult.wasPermanentlyDenied(preciseRequest!!.fineLocationStatus)
                val wasPreviousCoarseLocationPermanentlyDenied = coarseLocationResult.wasPermanentlyDenied(preciseRequest!!.coarseLocationStatus)

                preciseRequest!!.fineLocationStatus = fineLocationResult
                preciseRequest!!.coarseLocationStatus = coarseLocationResult

                val dialogConfig = preciseRequest!!.requestConfig
                val upgradeConfig = preciseRequest!!.upgradeConfig

                if (!fineLocationResult.isGranted() && coarseLocationResult.isGranted()) {
                    // With no system dialog shown and settings offered, the settings dialog
                    // appears, using the fallback message if fine has just become permanently
                    // denied.
                    if (upgradeConfig.openSettingsAvailable() && !wasDialogShown) {

                        if (wasPreviousFineLocationPermanentlyDenied) {
                            upgradeConfig.useFallbackMessage()
                        }

                        upgradeConfig.useOpenSettingsButton()

                        Dialog.fromDialogConfig(upgradeConfig)
                            .show(optimoPermissions.getActivity(), promise)
                        return@rspHandler
                    }

                    // This flag is false after an upgrade prompt, which keeps the upgrade dialog
                    // from repeating.
                    if (shouldAskForUpgradeIfNeeded) {
                        upgradeCoarseLocationToFine()
                    } else {
                        promise.resolve("denied")
                    }
                    return@rspHandler
                }

                // Example: with wasDialogShown true, fine newly permanently denied and coarse
                // not, the fallback is shown. With no dialog shown, both must be permanently
                // denied.
                val shouldShowFallbackMessage = (wasDialogShown && wasPreviousFineLocationPermanentlyDenied && !wasPreviousCoarseLocationPermanentlyDenied) ||
                        (!wasDialogShown && wasPreviousFineLocationPermanentlyDenied && wasPreviousCoarseLocationPermanentlyDenied)

                // This dialog uses the upgrade config and needs API 31; below that, control falls
                // through to the request config check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && upgradeConfig.openSettingsAvailable() && shouldShowFallbackMessage) {
                    upgradeConfig.useFallbackMessage().useOpenSettingsButton()
                    Dialog.fromDialogConfig(upgradeConfig).show(optimoPermissions.getActivity(), promise)
                    return@rspHandler
                }

                // A settings dialog appears only if no system dialog was shown and at least one
                // permission became permanently denied.
                if (dialogConfig.openSettingsAvailable() && !wasDialogShown && (wasPreviousFineLocationPermanentlyDenied || wasPreviousCoarseLocationPermanentlyDenied)) {
                    dialogConfig.useOpenSettingsButton()
                    Dialog.fromDialogConfig(dialogConfig).show(optimoPermissions.getActivity(), promise)
                    return@rspHandler
                }

                // Reached when neither dialog applies, for example a denial after a system dialog
                // where nothing newly became permanently denied.
                promise.resolve("denied")
            }
        }
    }

    private fun upgradeCoarseLocationToFine() {
        // The choice between precise and approximate location exists from API 31, so earlier
        // versions resolve "denied".
        val isValid = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

        if (!isValid) {
            promise.resolve("denied")
            return
        }

        val upgradeConfig: DialogConfig = preciseRequest!!.upgradeConfig
        // Passing false makes a further coarse-only result resolve "denied" instead of prompting
        // again.
        upgradeConfig.useClickListener(getPreciseLocationListener(false))

        Dialog.fromDialogConfig(upgradeConfig).show(optimoPermissions.getActivity(), promise)
    }

    companion object {
        /**
         * Fine comes first and coarse second; the handler swaps the results when they arrive in
         * the other order.
         */
        val FINE_LOCATION_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }
}
