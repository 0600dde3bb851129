/*
 * Builds and shows an AlertDialog from a DialogConfig, taking the title, message, button texts and
 * click listener from the config's current flags, then clears those flags.
 */
package com.melbetor.melbetor.permissions

import android.app.Activity
import android.app.AlertDialog
import com.facebook.react.bridge.Promise

/**
 *
 * Dialog builder used for requesting permissions or open settings of application.
 */
class Dialog(private val cfg: DialogConfig) {

    fun show(activity: Activity?, promise: Promise) {
        if (activity == null) {
            promise.reject("Null activity", "Dialog can't be shown")
            return
        }

        val alertBuilder = AlertDialog.Builder(activity)
        if (cfg.onCancelListener != null) {
            alertBuilder.setOnCancelListener(cfg.onCancelListener!!)
        }

        alertBuilder
            .setTitle(cfg.title)
            .setMessage(cfg.getDialogMessage())
            .setNegativeButton(cfg.noButton, cfg.getDialogClickListener())
            .setPositiveButton(cfg.getYesButtonText(), cfg.getDialogClickListener())
            .show()

        // The builder already holds the listener, so clearing here leaves the visible dialog
        // intact; the next show reverts to the base message and yes button.
        cfg.reset()
    }

    companion object {
        fun fromDialogConfig(cfg: DialogConfig): Dialog = Dialog(cfg)
    }
}
