/*
 * Timestamps a request; the response time stays null until set later.
 */
package com.melbetor.melbetor.permissions

internal data class RequestResponseMeta(
    val requestedAt: Long,
    var gotResponseAt: Long? = null
)
