/*
 * Checks URLs from outside against one trusted server origin before the app uses them for uploads,
 * invites, downloads, evidence, gift media, remote images and chat media. Each public check parses
 * the trusted host with trustedOrigin and the candidate with safeTrustedUri, which needs the same
 * scheme, normalized host and effective port and rejects user info and fragments. Then it applies
 * path rules through the private safePath helper and checks the file extension. The object keeps
 * no mutable state, so the checks can run in any order.
 */
package com.obdavio.qinghuan.network

import java.net.IDN
import java.net.URI

object TrustedQinghuanUrlPolicy {
    const val PRODUCTION_HOST = "admin.service.example"

    /**
     * Scheme and host are lower-case and the port is always explicit, so origins compare with
     * plain equality.
     */
    data class TrustedOrigin(
        val scheme: String,
        val host: String,
        val port: Int,
    )

    /**
     * These names skip DNS canonicalization, and they are the only hosts for which trustedOrigin
     * accepts plain http.
     */
    private val loopbackHosts = setOf("localhost", "127.0.0.1", "10.0.2.2")
    private val dnsLabel = Regex("[a-z0-9](?:[a-z0-9-]*[a-z0-9])?")
    private val ipv4 = Regex("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")
    private val safePath = Regex("/[A-Za-z0-9._~/-]+")
    private val imageExtensions = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp")

    private fun defaultPort(scheme: String): Int = when (scheme) {
        "https" -> 443
        "http" -> 80
        else -> -1
    }

    private fun effectivePort(uri: URI): Int =
        if (uri.port != -1) uri.port else defaultPort(uri.scheme?.lowercase(java.util.Locale.ROOT).orEmpty())

    private fun normalizedOriginHost(value: String): String? {
        val host = value.trim().lowercase(java.util.Locale.ROOT)
        if (host in loopbackHosts) return host
        return canonicalDnsHost(host)
    }

    /**
     * Rejects percent-escapes, backslashes, empty segments and dot segments before the prefix and
     * character checks, so "/uploads/../x" and "/uploads/%2e%2e/x" both fail while
     * "/uploads/a.png" passes. "/uploads/" by itself also passes.
     */
    private fun safePath(path: String, prefixes: Set<String>): Boolean =
        path.isNotEmpty() &&
            !path.contains('%') &&
            !path.contains('\\') &&
            !path.contains("//") &&
            path.split('/').none { it == "." || it == ".." } &&
            prefixes.any(path::startsWith) &&
            safePath.matches(path)

    private fun safeTrustedUri(url: String, trustedHost: String, allowQuery: Boolean): URI? {
        val trusted = trustedOrigin(trustedHost) ?: return null
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        val host = normalizedOriginHost(uri.host.orEmpty())
        return uri.takeIf {
            host != null &&
                it.isAbsolute &&
                it.scheme.equals(trusted.scheme, true) &&
                host == trusted.host &&
                effectivePort(it) == trusted.port &&
                it.rawUserInfo == null &&
                it.rawFragment == null &&
                (allowQuery || it.rawQuery == null)
        }
    }

    /**
     * An absolute URI is checked in full, but its path is not looked at. Anything else, including
     * text that fails to parse, is read as a bare DNS name and pinned to https on 443.
     */
    private fun trustedOrigin(trustedHost: String): TrustedOrigin? {
        val origin = trustedHost.trim()
        val uri = runCatching { URI(origin) }.getOrNull()
        if (uri?.isAbsolute == true) {
            val scheme = uri.scheme?.lowercase(java.util.Locale.ROOT) ?: return null
            val host = normalizedOriginHost(uri.host.orEmpty()) ?: return null
            val port = effectivePort(uri)
            return TrustedOrigin(scheme, host, port).takeIf {
                scheme in setOf("http", "https") &&
                    (scheme != "http" || host in loopbackHosts) &&
                    port in 1..65_535 &&
                    uri.rawUserInfo == null &&
                    uri.rawQuery == null &&
                    uri.rawFragment == null
            }
        }
        // Bare loopback names such as "localhost" fail here, because canonicalDnsHost rejects
        // them; they are trusted only in absolute form.
        val host = canonicalDnsHost(origin) ?: return null
        return TrustedOrigin("https", host, 443)
    }

    fun absoluteUploadUrl(relativeUrl: String, trustedHost: String): String? {
        val origin = trustedOrigin(trustedHost) ?: return null
        val path = safeUploadPath(relativeUrl, trustedHost) ?: return null
        val portSuffix = if (origin.port == defaultPort(origin.scheme)) "" else ":${origin.port}"
        return "${origin.scheme}://${origin.host}$portSuffix$path"
    }

    /** Returns the lower-case ASCII form of a DNS hostname, or null for invalid, local or IPv4 names. */
    fun canonicalDnsHost(value: String): String? {
        // Only printable ASCII with no wildcard, colon or trailing dot gets past the pre-check.
        val host = value.trim()
        if (
            host.isEmpty() ||
            host.endsWith('.') ||
            host.contains('*') ||
            host.contains(':') ||
            host.any { it.code !in 33..126 }
        ) return null

        return runCatching { IDN.toASCII(host.lowercase(java.util.Locale.ROOT), IDN.USE_STD3_ASCII_RULES) }
            .getOrNull()
            ?.takeIf { ascii ->
                ascii.length <= 253 &&
                    ascii.split('.').size >= 2 &&
                    ascii.split('.').all { it.length in 1..63 && dnsLabel.matches(it) } &&
                    ascii != "localhost" &&
                    !ascii.endsWith(".localhost") &&
                    !ipv4.matches(ascii)
            }
    }

    fun safeUploadPath(value: String, trustedHost: String): String? {
        // Checked first so that an invalid trusted host rejects even a plain relative path.
        trustedOrigin(trustedHost) ?: return null
        // Takes either a path that starts with '/' or a full trusted URL with no query, and
        // returns that URL's raw path.
        val path = value.trim().let { relative ->
            relative.takeIf { it.startsWith('/') }
                ?: safeTrustedUri(relative, trustedHost, false)?.rawPath
        } ?: return null
        return path.takeIf { safePath(it, setOf("/uploads/")) }
    }

    /**
     * The query must be absent or exactly "invitecode=" plus the code, and the path must be
     * exactly "/invite/".
     */
    fun isSafeInviteUrl(
        value: String,
        inviteCode: String,
        trustedHost: String,
    ): Boolean = safeTrustedUri(value, trustedHost, true)
        ?.let { uri ->
            (uri.rawQuery == null || uri.rawQuery == "invitecode=$inviteCode") &&
                uri.rawPath == "/invite/"
        } == true

    fun isExactUploadUrl(fullUrl: String, relativeUrl: String, trustedHost: String): Boolean {
        val safeRelativePath = safeUploadPath(relativeUrl, trustedHost) ?: return false
        // safeUploadPath also accepts full URLs, so this check makes sure the relative form is a
        // real path.
        if (!relativeUrl.trim().startsWith('/')) return false
        val fullUri = safeTrustedUri(fullUrl, trustedHost, false) ?: return false
        return fullUri.rawPath == safeRelativePath
    }

    /**
     * substringAfterLast returns the whole path when there is no dot, and that can never equal
     * "apk".
     */
    fun isSafeDownloadUrl(value: String, trustedHost: String): Boolean =
        safeTrustedUri(value, trustedHost, false)
            ?.let { safePath(it.rawPath, setOf("/uploads/")) && it.rawPath.substringAfterLast('.').equals("apk", true) } == true

    /**
     * The trailing-slash check matters because safePath lets a bare directory such as "/uploads/"
     * through.
     */
    fun isSafeEvidenceUrl(value: String, trustedHost: String): Boolean =
        safeTrustedUri(value, trustedHost, false)
            ?.let { safePath(it.rawPath, setOf("/uploads/")) && !it.rawPath.endsWith('/') } == true

    fun isSafeGiftImageUrl(value: String, trustedHost: String): Boolean =
        value.isEmpty() || isSafeRemoteImageUrl(value, trustedHost)

    fun isSafeGiftAnimationUrl(
        value: String,
        trustedHost: String,
        type: String,
    ): Boolean {
        val declaredType = type.lowercase(java.util.Locale.ROOT)
        // An empty URL is valid only when the declared type is "none". Unknown types always fail.
        if (value.isEmpty()) return declaredType == "none"
        val requiredExtension = when (declaredType) {
            "svga" -> "svga"
            "mp4" -> "mp4"
            "svg" -> "svg"
            "mov" -> "mov"
            else -> return false
        }
        return safeTrustedUri(value, trustedHost, false)
            ?.let { uri ->
                safePath(uri.rawPath, setOf("/uploads/", "/assets/")) &&
                    uri.rawPath.substringAfterLast('.').equals(requiredExtension, true)
            } == true
    }

    /**
     * Unlike isSafeChatMediaUrl, this also allows "/assets/" paths, and the extension must be in
     * imageExtensions.
     */
    fun isSafeRemoteImageUrl(value: String, trustedHost: String): Boolean =
        value.isNotEmpty() &&
            safeTrustedUri(value, trustedHost, false)
                ?.let { uri ->
                    safePath(uri.rawPath, setOf("/uploads/", "/assets/")) &&
                        uri.rawPath.substringAfterLast('.').lowercase(java.util.Locale.ROOT) in imageExtensions
                } == true

    /**
     * The path extension is lowercased before the lookup, so the caller's extensions must be given
     * in lower case.
     */
    fun isSafeChatMediaUrl(
        value: String,
        trustedHost: String,
        extensions: Set<String>,
    ): Boolean = safeTrustedUri(value, trustedHost, false)
        ?.let { uri ->
            safePath(uri.rawPath, setOf("/uploads/")) &&
                uri.rawPath.substringAfterLast('.').lowercase(java.util.Locale.ROOT) in extensions
        } == true
}
