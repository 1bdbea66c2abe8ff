/*
 * Wraps exactly one RemoteSafetyRecord as the result of a safety submission.
 */
package com.obdavio.qinghuan.network

internal data class SafetySubmitResult(
    val record: RemoteSafetyRecord,
)
