/*
 * Rejects an update metadata HTTP response unless its status, media type and caching directives
 * all pass; each check throws IllegalArgumentException through require when it fails.
 */
package com.obdavio.qinghuan.network

/**
 * Checks that an app version metadata response is safe to use.
 */
object AppVersionMetadataResponseRules {
    /**
     * Keeps directive names only, so "No-Store, max-age=0" gives {no-store, max-age}.
     */
    private fun responseCacheDirectives(headerValue: String): Set<String> =
        headerValue.split(',')
            .map { it.substringBefore('=').trim().lowercase() }
            .toSet()

    fun requireNoStore(cacheControl: String?) {
        require("no-store" in responseCacheDirectives(cacheControl.orEmpty())) {
            "app version metadata must not be cached"
        }
    }

    fun requireSafeMetadataResponse(
        statusCode: Int,
        contentType: String?,
        cacheControl: String?,
    ) {
        require(statusCode == 200) { "app version metadata must use HTTP 200" }
        // Parameters after ';' are ignored, so "application/json; charset=utf-8" passes.
        require(contentType.orEmpty().substringBefore(';').trim().equals("application/json", ignoreCase = true)) {
            "app version metadata must use application/json"
        }
        requireNoStore(cacheControl)
    }
}
