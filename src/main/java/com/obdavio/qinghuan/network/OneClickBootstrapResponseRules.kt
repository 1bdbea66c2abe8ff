/*
 * Checks that a one-click bootstrap response's Cache-Control header forbids storing.
 */
package com.obdavio.qinghuan.network

internal object OneClickBootstrapResponseRules {
    fun requireNoStore(cacheControl: String?) {
        val directives = cacheControl.orEmpty().split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // A null or blank header leaves no directives, so require throws IllegalArgumentException
        // with this message.
        require(directives.any { it.contains("no-store") }) {
            "one-click bootstrap response must not be cached"
        }
    }
}
