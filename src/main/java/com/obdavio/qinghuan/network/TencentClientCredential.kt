/*
 * Immutable credential value; data class equality and toString cover all five properties, userSig
 * included.
 */
package com.obdavio.qinghuan.network

data class TencentClientCredential(
    val enabled: Boolean,
    val sdkAppId: Int,
    val userId: String,
    val userSig: String,
    val expiresAtSeconds: Long
)
