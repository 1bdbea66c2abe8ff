/*
 * Carries a session revoke outcome: the request id, an already-processed flag, the revoked
 * session, whether the current session was revoked, and the active count.
 */
package com.obdavio.qinghuan.network

internal data class SessionRevokeResult(
    val requestId: String,
    val alreadyProcessed: Boolean,
    val revokedSessionId: String,
    val currentSessionRevoked: Boolean,
    val activeCount: Int,
)
