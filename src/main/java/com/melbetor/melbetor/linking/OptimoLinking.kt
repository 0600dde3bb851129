package com.melbetor.melbetor.linking

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.facebook.react.bridge.JSApplicationIllegalArgumentException
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Open other applications from your app.
 * It supports also checking if application is installed on device.
 *
 */
class OptimoLinking (reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "OptimoLinking"
    }

    /**
     * Check whether package is installed.
     * @param packageName package name of application to check.
     */
    @ReactMethod
    fun isAppInstalled(packageName: String, promise: Promise) {
        promise.resolve(isAppInstalled(packageName))
    }

    /**
     * Open other application from your app or link to uri.
     * Promise return error if app is not installed or link is not supported by device.
     * @param packageName packageName of application that should open the uri.
     * @param dataUri uri to open data in other application or own uri to open specific url.
     */
    @ReactMethod
     fun open(packageName: String, dataUri: String, promise: Promise) {
        // The install check runs first, so a missing package rejects with an argument error and no
        // intent is ever built.
        if(!isAppInstalled(packageName)) {
            promise.reject(
                    JSApplicationIllegalArgumentException("Package does not exist")
            )
            return
        }

        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(dataUri))

            // Only this package may handle the uri; if it has no activity for it, startActivity
            // throws ActivityNotFoundException, which is caught below.
            intent.setPackage(packageName)
            // The start comes from the application context, not an Activity, so the activity must
            // be placed in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            reactApplicationContext.startActivity(intent)

            // Resolves as soon as the start is requested; it does not wait for the other app.
            promise.resolve(null)
        } catch (e: ActivityNotFoundException) {
            promise.reject(
                    ACTIVITY_NOT_FOUND,
                    e.message
            )
        }
    }

    private fun isAppInstalled(packageName: String): Boolean {
        val packageManager = reactApplicationContext.packageManager

        return try {
            // Flags 0 request no extra details; only whether the lookup throws
            // NameNotFoundException matters.
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    companion object {
        const val ACTIVITY_NOT_FOUND = "Activity not found"
    }
}
