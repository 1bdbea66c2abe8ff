package com.obdavio.qinghuan.network

import app.network.client.e0_2

internal object ApiRequestAuthenticationRules {
    fun applySessionToken(
        request: e0_2,
        sessionToken: String,
        includeSessionToken: Boolean
    ): e0_2 = request.b().apply {
        // A blank token is handled the same as includeSessionToken being false.
        if (includeSessionToken && sessionToken.isNotBlank()) {
            f("token", sessionToken)
        } else {
            h("token")
        }
        // Runs in both branches, so "Authorization" gets the same call whatever the token state.
        h("Authorization")
    }.d()
}
