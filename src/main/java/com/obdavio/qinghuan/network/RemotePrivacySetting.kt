/*
 * Holds the hide-city flag and its update time in seconds.
 */
package com.obdavio.qinghuan.network

data class RemotePrivacySetting(
    val hideCity: Boolean,
    val updatedAtSeconds: Long,
)
