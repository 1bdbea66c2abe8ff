/*
 * Rebuilds a request so that only a non-blank session token, and only when requested, is sent in
 * the token header.
 */
package com.obdavio.qinghuan.network

import okhttp3.Request

internal object ApiRequestAuthenticationRules {
    fun applySessionToken(
        request: Request,
        sessionToken: String,
        includeSessionToken: Boolean
    ): Request = request.newBuilder().apply {
        if (includeSessionToken && sessionToken.isNotBlank()) {
            header("token", sessionToken)
        } else {
            removeHeader("token")
        }
        // Authorization is stripped in every case, so the token header is the only credential
        // sent.
        removeHeader("Authorization")
    }.build()
}
