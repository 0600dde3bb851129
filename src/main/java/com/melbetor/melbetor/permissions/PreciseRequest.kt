/*
 * Pairs mutable fine and coarse location statuses with fixed request and upgrade dialog configs.
 */
package com.melbetor.melbetor.permissions

internal data class PreciseRequest (
    var fineLocationStatus: PermissionStatus,
    var coarseLocationStatus: PermissionStatus,
    val requestConfig: DialogConfig,
    val upgradeConfig: DialogConfig
)
