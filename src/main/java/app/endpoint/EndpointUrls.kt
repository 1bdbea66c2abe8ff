/*
 * Checks hosts and URIs for endpoint settings. normalizeHost turns a host string into a lowercase
 * ASCII name or null, parseAbsoluteUri accepts only a plain absolute URI that has a host, and
 * invalidValidation builds the failure result with empty fields.
 */
package app.endpoint

import java.net.IDN
import java.net.URI
import java.util.Locale
import kotlin.text.Regex

internal object EndpointUrls {
    val environments = setOf("development", "staging")

    val localHosts = setOf("localhost", "127.0.0.1", "10.0.2.2")
    val sha256Pattern = Regex("[0-9a-f]{64}")
    val hostLabelPattern = Regex("[a-z0-9](?:[a-z0-9-]*[a-z0-9])?")
    val tokenPattern = Regex("[A-Za-z0-9._~-]+")
    val ipv4Pattern = Regex("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")

    /**
     * Returns null for empty input, a trailing dot, a wildcard, a colon, whitespace or non-ASCII
     * characters, fewer than two labels, malformed labels, localhost names and dotted IPv4 forms.
     * ' API.Example.com ' gives 'api.example.com', but strict mode returns null for it because of
     * the capitals.
     */
    fun normalizeHost(value: String, strict: Boolean): String? {
        val host = value.trim()

        if (host.isEmpty() || host.endsWith('.') || '*' in host || ':' in host) {
            return null
        }

        // Only printable ASCII without spaces is accepted
        if (host.any { it < '!' || it >= '\u007f' }) {
            return null
        }

        val lowerHost = host.lowercase(Locale.ROOT)
        val asciiHost = runCatching { IDN.toASCII(lowerHost, IDN.USE_STD3_ASCII_RULES) }.getOrNull()

        // In strict mode the input must already be in its normalized form
        if (asciiHost == null || asciiHost.length > 253 || strict && host != asciiHost) {
            return null
        }

        val labels = asciiHost.split('.')
        if (labels.size < 2) {
            return null
        }

        if (!labels.all { it.length in 1..63 && hostLabelPattern.matches(it) }) {
            return null
        }

        if (asciiHost == "localhost" || asciiHost.endsWith(".localhost") || ipv4Pattern.matches(asciiHost)) {
            return null
        }

        return asciiHost
    }

    fun invalidValidation(message: String): EndpointValidation
    {
        return EndpointValidation(
            state = EndpointState.INVALID,
            message = message,
            normalizedBaseUrl = "",
            host = "",
            environment = "",
        )
    }

    fun parseAbsoluteUri(value: String): URI? {
        val uri = runCatching { URI(value) }.getOrNull()

        if (uri != null && uri.isAbsolute) {
            val host = uri.host
            if (!host.isNullOrBlank() && uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null) {
                return uri
            }
        }

        return null
    }

}
