/*
 * Holds the one-click SDK info string, its config version and an expiry time in seconds.
 */
package com.obdavio.qinghuan.network

data class OneClickRuntimeConfig(
    val sdkInfo: String,
    val configVersion: String,
    val expiresAtSeconds: Long
) {
    companion object {
        const val MIN_SDK_INFO_LENGTH = 16
    }
}
