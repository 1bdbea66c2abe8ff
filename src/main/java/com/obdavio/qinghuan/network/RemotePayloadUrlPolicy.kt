/*
 * Checks whether every absolute http(s) URL string inside a Gson JSON tree stays on the same
 * origin as the request that fetched it. hasOnlyTrustedRemoteUrls first derives an Origin from the
 * request URL. It then walks the tree with an explicit stack and passes each string leaf to
 * isTrustedIfAbsoluteUrl, which parses the string with OkHttp and compares its Origin. Any
 * failure, including an untrusted request URL or too many nodes, yields false.
 */
package com.obdavio.qinghuan.network

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.util.ArrayDeque
import java.util.Locale

object RemotePayloadUrlPolicy {
    private const val MAX_JSON_NODES = 100_000

    private val LOOPBACK_HOSTS = setOf("localhost", "127.0.0.1", "10.0.2.2")

    fun hasOnlyTrustedRemoteUrls(element: JsonElement?, trustedRequestUrl: HttpUrl): Boolean {
        // The origin check runs before the null check, so an untrusted request URL fails even for
        // a null payload.
        val trustedOrigin = trustedOrigin(trustedRequestUrl) ?: return false
        if (element == null || element is JsonNull) return true

        // Walk the JSON tree iteratively, bounded to avoid unbounded work on huge payloads.
        val pending = ArrayDeque<JsonElement>()
        pending.add(element)
        var inspectedNodes = 0

        while (pending.isNotEmpty()) {
            inspectedNodes += 1
            // Arrays and objects are counted when they are popped too, so the 100,001st popped
            // node of any kind fails the whole check.
            if (inspectedNodes > MAX_JSON_NODES) return false

            // JsonNull leaves match no branch and are simply dropped.
            when (val current = pending.removeLast()) {
                is JsonArray -> current.forEach(pending::add)
                is JsonObject -> current.entrySet().forEach { entry -> pending.add(entry.value) }
                is JsonPrimitive -> {
                    if (!current.isString) continue
                    if (!isTrustedIfAbsoluteUrl(current.asString, trustedOrigin)) return false
                }
            }
        }
        return true
    }

    private fun isTrustedIfAbsoluteUrl(value: String, trustedOrigin: Origin): Boolean {
        val text = value.trim()
        val lower = text.lowercase(Locale.ROOT)
        // Only absolute http(s) URLs are checked; any other string is accepted.
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return true
        // Backslashes are rejected outright rather than left to the parser's interpretation.
        if (text.contains('\\')) return false

        val parsed = try {
            text.toHttpUrl()
        } catch (_: IllegalArgumentException) {
            null
        } ?: return false

        val origin = trustedOrigin(parsed) ?: return false
        if (parsed.encodedUsername.isNotEmpty() || parsed.encodedPassword.isNotEmpty() || parsed.fragment != null) return false
        // Port is part of Origin, so the same host over https on 443 and on 8443 does not match.
        if (origin == trustedOrigin) return true

        // Single allowed cross-origin page: the coin recharge agreement, without any query.
        val pathSegments = parsed.encodedQuery
        // A query of any kind disqualifies the page, even an empty one, because encodedQuery is
        // then an empty string rather than null.
        return pathSegments == null &&
            origin.scheme == "https" &&
            origin.host == "web.app-vendor.example" &&
            parsed.encodedPath == "/web/coin_recharge_agreement_newui.html"
    }

    private fun trustedOrigin(url: HttpUrl): Origin? {
        val scheme = url.scheme.lowercase(Locale.ROOT)
        val host = url.host
        // URLs carrying credentials or a fragment get no origin, so they can never be trusted
        // here.
        if (url.encodedUsername.isNotEmpty() || url.encodedPassword.isNotEmpty() || url.fragment != null) return null
        // Plain http is only trusted for local development hosts.
        return when {
            scheme == "https" -> Origin(scheme, host, url.port)
            scheme == "http" && host in LOOPBACK_HOSTS -> Origin(scheme, host, url.port)
            else -> null
        }
    }

    data class Origin(val scheme: String, val host: String, val port: Int)
}
