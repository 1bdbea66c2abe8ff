/*
 * Holds one platform's parsed update metadata: latest version, update and force flags, release
 * notes, and download artifact details.
 */
package com.obdavio.qinghuan.network

data class AppVersionInfo(
    val platform: String,
    val latestVersionCode: Int,
    val latestVersionName: String,
    val updateAvailable: Boolean,
    val forceUpdate: Boolean,
    val releaseNotes: String,
    val downloadUrl: String,
    val downloadSizeBytes: Long,
    val downloadSha256: String,
)
