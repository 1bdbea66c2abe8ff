/*
 * Holds the installation id, device name, app version and platform strings together.
 */
package com.obdavio.qinghuan.network

data class LoginDeviceInfo(
    val installationId: String,
    val deviceName: String,
    val appVersion: String,
    val platform: String
)
