package com.melbetor.melbetor.permissions

import android.content.DialogInterface
import com.facebook.react.bridge.ReadableMap

/***
 * Configuration for [Dialog]. Takes configuration from [ReadableMap] and adds some on click listeners to it.
 */
class DialogConfig constructor(
    val title: String,
    val fallbackMessage: String?,
    val message: String,
    val noButton: String,
    val yesButton: String,
    val openSettingsButton: String?) {

    /**
     * Unlike clickListener, neither of these is cleared by reset(), so they stay for every later
     * show.
     */
    var onOpenSettingsClickListener: DialogInterface.OnClickListener? = null
    var onCancelListener: DialogInterface.OnCancelListener? = null

    private var clickListener: DialogInterface.OnClickListener? = null

    /**
     * One-shot flags: set by the use* calls, read while Dialog.show builds, cleared by reset().
     */
    private var shouldShowFallbackMessage = false
    private var shouldShowOpenSettingsButton = false

    fun openSettingsAvailable(): Boolean = openSettingsButton != null

    /***
     * Show that alternative message will be shown during [Dialog.show] method.
     */
    fun useFallbackMessage(): DialogConfig {
        shouldShowFallbackMessage = true
        return this
    }

    /**
     * Show that open settings button text will be shown during [Dialog.show] method.
     */
    fun useOpenSettingsButton(): DialogConfig {
        shouldShowOpenSettingsButton = true
        return this
    }

    /**
     * Set click listener for dialog.
     * @param listener listener that participates when click on button happens.
     */
    fun useClickListener(listener: DialogInterface.OnClickListener): DialogConfig {
        clickListener = listener
        return this
    }

    /**
     * Get text used for positive value in dialog.
     */
    fun getYesButtonText(): String = if (shouldShowOpenSettingsButton && openSettingsButton != null) {
        // Needs both the flag and a non-null text; without openSettingsButton the flag is ignored
        // and yesButton is shown.
        openSettingsButton
    } else {
        yesButton
    }

    /**
     * Get message that should be shown.
     */
    fun getDialogMessage(): String = if (shouldShowFallbackMessage && fallbackMessage != null) {
        fallbackMessage
    } else {
        message
    }

    /***
     * Function to return global listener for dialog.
     */
    fun getDialogClickListener(): DialogInterface.OnClickListener? = if (shouldShowOpenSettingsButton && openSettingsButton != null) {
        // Same condition as getYesButtonText, so the settings text always comes with the settings
        // listener. Both buttons get this listener, so it must check which button was pressed.
        onOpenSettingsClickListener
    } else {
        clickListener
    }


    /**
     * Reset state of [DialogConfig] and clear the click listener.
     */
    fun reset() {
        shouldShowOpenSettingsButton = false
        shouldShowFallbackMessage = false
        // Every request has to set its listener again before the next show.
        clickListener = null
    }
    companion object {
        fun fromReadableMap(readableMap: ReadableMap): DialogConfig? {
            val title = readableMap.getString("title")
            val message = readableMap.getString("message")
            val fallbackMessage = readableMap.getString("fallbackMessage")
            val noButton = readableMap.getString("noButton")
            val yesButton = readableMap.getString("yesButton")
            val openSettingsButton = readableMap.getString("openSettingsButton")

            // fallbackMessage and openSettingsButton are optional; if any other key is null, no
            // config is returned.
            return if (title != null && message != null && noButton != null && yesButton != null) {
                DialogConfig(
                    title,
                    fallbackMessage,
                    message,
                    noButton,
                    yesButton,
                    openSettingsButton
                )
            } else {
                null
            }
        }
    }
}
