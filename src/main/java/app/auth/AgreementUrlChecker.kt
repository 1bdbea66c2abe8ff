/*
 * Decides whether an agreement page may follow a link. isSafeRedirect parses both URLs and picks
 * the set of paths the start page may reach. It then requires the next URL to share the start
 * URL's origin (scheme, host and effective port), to hit an allowed path, and to carry no user
 * info, query or fragment. A URL that fails to parse is refused.
 */
package app.auth

import java.net.URI
import java.util.Locale

/**
 * Restricts navigation from agreement pages to allowed agreement paths on the same origin.
 */
object AgreementUrlChecker {
    /**
     * Page path of each agreement type.
     */
    val pathByAgreementType = mapOf(
        AgreementType.SERVICE to "/user_agreement.html",
        AgreementType.PRIVACY to "/privacy_policy.html",
        AgreementType.FRAUD to "/anti_fraud_guide.html",
        AgreementType.COMMUNITY to "/community_guidelines.html",
        AgreementType.VIP to "/vip_agreement.html",
        AgreementType.INVITE to "/invite_agreement.html",
    )
    val agreementTypes = pathByAgreementType.keys
    /**
     * Built as "/" plus each AgreementType's path; this is the allowed set when the start page is
     * on any host other than pages.example.
     */
    private val agreementPaths = AgreementType.entries
        .mapTo(linkedSetOf()) { type -> "/${type.path}" }

    fun isSafeRedirect(initialUrl: String, nextUrl: String): Boolean {
        val initialUri = runCatching { URI(initialUrl) }.getOrNull() ?: return false
        val nextUri = runCatching { URI(nextUrl) }.getOrNull() ?: return false
        // A start page on pages.example may only reload its own path, for the recharge agreement
        // and for any path listed in pathByAgreementType. Any other path there gets an empty set,
        // so nothing is allowed.
        val allowedPaths = if (
            initialUri.host.equals("pages.example", ignoreCase = true) &&
            initialUri.path == "/web/coin_recharge_agreement_newui.html"
        ) {
            setOf("/web/coin_recharge_agreement_newui.html")
        } else if (initialUri.host.equals("pages.example", ignoreCase = true)) {
            // A known agreement page may only navigate to itself
            if (pathByAgreementType.values.any { path -> path == initialUri.path }) setOf(initialUri.path) else emptySet()
        } else {
            agreementPaths
        }
        val validAgreementPath = nextUri.path in allowedPaths
        return isSameOrigin(initialUri, nextUri) && validAgreementPath &&
            nextUri.rawUserInfo == null &&
            nextUri.rawQuery == null &&
            nextUri.rawFragment == null
    }

    fun isSameOrigin(initialUri: URI, nextUri: URI): Boolean {
        // Relative URIs and URIs without a host are never treated as the same origin.
        if (!initialUri.isAbsolute || !nextUri.isAbsolute || initialUri.host.isNullOrBlank() || nextUri.host.isNullOrBlank()) return false
        return initialUri.scheme?.lowercase(Locale.ROOT) == nextUri.scheme?.lowercase(Locale.ROOT) &&
            initialUri.host?.lowercase(Locale.ROOT) == nextUri.host?.lowercase(Locale.ROOT) &&
            initialUri.effectivePort() == nextUri.effectivePort()
    }

    private fun URI.effectivePort(): Int = if (port != -1) {
        port
    } else if (scheme.equals("https", ignoreCase = true)) {
        443
    } else if (scheme.equals("http", ignoreCase = true)) {
        80
    } else {
        -1
    }
}
