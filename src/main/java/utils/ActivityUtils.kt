package utils

import android.content.Context
import app.endpoint.EndpointState
import java.net.URI
import java.util.Locale

/** Where the customer service page is loaded from, and which page URLs may be loaded at all. */
internal object ActivityUtils {
    private val localHosts = setOf("localhost", "127.0.0.1", "10.0.2.2")

    /**
     * The support page served by the configured server (the endpoint setting), or null when no
     * valid endpoint is set.
     */
    fun supportPageUrl(context: Context): String? {
        val endpoint = app.util.ActivityUtils.currentEndpoint(context)
        return if (endpoint.state == EndpointState.READY) endpoint.normalizedBaseUrl + "support/index.html" else null
    }

    /**
     * HTTPS with a host and no user info or fragment; plain HTTP only for a local development host.
     */
    fun isSafeHttpUrl(value: String): Boolean {
        val uri = runCatching { URI(value) }.getOrNull() ?: return false
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        if (!uri.isAbsolute || host.isBlank() || uri.rawUserInfo != null || uri.rawFragment != null) return false
        return when (uri.scheme?.lowercase(Locale.ROOT)) {
            "https" -> true
            "http" -> host in localHosts
            else -> false
        }
    }
}
