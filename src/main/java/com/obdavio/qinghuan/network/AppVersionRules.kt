/*
 * Validates remote update metadata: isValidForceUpdate requires the force flag plus
 * isValidAvailableUpdate, which combines a version comparison, text limits, the pinned-host URL
 * check and the paired size and hash check.
 */
package com.obdavio.qinghuan.network

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Platform-independent validation rules for remotely supplied APK update metadata.
 */
object AppVersionRules {
    /**
     * Only lowercase hex is accepted, so uppercase digests fail.
     */
    private val sha256Pattern = Regex("^[0-9a-f]{64}$")
    /**
     * 300 MiB, which is 314,572,800 bytes.
     */
    const val MAX_DOWNLOAD_BYTES = 300L * 1024L * 1024L

    // Size and hash are either both absent or both present and valid.
    private fun hasValidOptionalArtifactMetadata(
        sizeBytes: Long,
        sha256: String,
    ): Boolean = (sizeBytes == 0L && sha256.isEmpty()) ||
        (sizeBytes in 1..MAX_DOWNLOAD_BYTES && sha256.matches(sha256Pattern))

    fun isSafeDownloadUrl(value: String, trustedHost: String = "updates.example"): Boolean {
        // toHttpUrl throws IllegalArgumentException on malformed input, and that exception becomes
        // a rejection instead of propagating.
        val url: HttpUrl? = try {
            value.toHttpUrl()
        } catch (e: IllegalArgumentException) {
            null
        }
        if (url == null) return false
        // The host comparison ignores case, and any username or password embedded in the URL
        // causes rejection.
        return url.scheme == "https" &&
            url.host.isNotBlank() &&
            url.host.equals(trustedHost, ignoreCase = true) &&
            url.username.isEmpty() &&
            url.password.isEmpty()
    }

    fun isValidAvailableUpdate(
        info: AppVersionInfo,
        currentVersionCode: Int,
        trustedHost: String = "updates.example",
    ): Boolean {
        // Non-positive current codes are rejected before the comparison, and the latest code must
        // be strictly greater, so equal codes return false.
        if (currentVersionCode <= 0) return false
        // The platform match is exact and case-sensitive.
        return info.platform == "android" &&
            info.latestVersionCode > 0 &&
            info.latestVersionCode > currentVersionCode &&
            info.latestVersionName.isNotBlank() &&
            info.latestVersionName.length <= 32 &&
            info.updateAvailable &&
            info.releaseNotes.isNotBlank() &&
            info.releaseNotes.length <= 2_000 &&
            isSafeDownloadUrl(info.downloadUrl, trustedHost) &&
            hasValidOptionalArtifactMetadata(info.downloadSizeBytes, info.downloadSha256)
    }

    fun isValidForceUpdate(
        info: AppVersionInfo,
        currentVersionCode: Int,
        trustedHost: String = "updates.example",
    ): Boolean =
        info.forceUpdate && isValidAvailableUpdate(info, currentVersionCode, trustedHost)
}
