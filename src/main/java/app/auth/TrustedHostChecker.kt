package app.auth

import java.net.URI

/**
 * Decides which redirects are allowed during carrier authentication.
 */
object TrustedHostChecker {
    /**
     * Carrier domain groups; a redirect may move between hosts of the same group.
     */
    private val trustedDomainGroups = listOf(
        setOf("189.cn", "chinatelecom.cn", "dlife.cn"),
        setOf("cmpassport.com", "10086.cn"),
        setOf("10010.com", "wo.cn"),
    )

    private fun matchesDomain(host: String, domain: String): Boolean {
        // Matches only at a label boundary: "a.189.cn" matches "189.cn", but "x189.cn" does not.
        return host == domain || host.endsWith(".$domain")
    }

    /**
     * Allows javascript: URLs on carrier hosts, and HTTPS redirects to the same host
     * or to a host in the initial host's carrier group.
     */
    fun isTrustedRedirect(initialHost: String, nextUrl: String): Boolean {
        val normalizedNextUrl = nextUrl.trim()
        if (normalizedNextUrl.startsWith("javascript:") && isTrustedHost(initialHost)) return true
        val next = runCatching { URI(nextUrl) }.getOrNull()
        val nextHost = next?.host?.lowercase() ?: ""
        // Only HTTPS targets with a host pass; an unparsable URL gives a null URI and is rejected
        // here.
        if (next?.scheme?.lowercase() != "https" || nextHost.isBlank()) return false
        val normalizedInitialHost = initialHost.lowercase()
        if (normalizedInitialHost == nextHost) return true
        // The first group containing the initial host decides; a host outside every group allows
        // only same-host redirects.
        val trustedGroup = trustedDomainGroups.firstOrNull { group ->
            group.any { domain -> matchesDomain(normalizedInitialHost, domain) }
        } ?: return false
        return trustedGroup.any { domain -> matchesDomain(nextHost, domain) }
    }

    /**
     * Returns whether the host belongs to one of the carrier domain groups.
     */
    fun isTrustedHost(host: String): Boolean {
        return trustedDomainGroups.any { group ->
            group.any { domain -> matchesDomain(host.lowercase(), domain) }
        }
    }
}
