/*
 * Wraps the one bind record produced by a bind submission.
 */
package com.obdavio.qinghuan.network

data class BindSubmitResult(
    val record: RemoteBindRecord
)
