/*
 * Resolves the API base URL. An absent or blank stored value yields the production host in READY
 * state; any other value goes through validate. The aliases and hostConfig reread the preferences
 * on every call, so a changed setting applies at once. validate parses the value and lowercases
 * scheme and host. It then checks scheme, port, path segments and environment, and rebuilds a
 * normalized URL. At the first failing check it returns an invalid result carrying that check's
 * message.
 */
package lf

import android.content.Context
import app.endpoint.EndpointState
import app.endpoint.EndpointUrls
import app.endpoint.EndpointValidation
import app.network.TrustedHostConfig
import com.obdavio.qinghuan.network.TrustedQinghuanUrlPolicy
import java.util.Locale

/**
 * The API endpoint setting: base URL from SharedPreferences "qinghuan_endpoint"/"base_url",
 * validated by the EndpointUrls rules; without a setting the production host is used.
 */
internal object ActivityUtils {
    private const val PREFS_NAME = "qinghuan_endpoint"
    private const val KEY_BASE_URL = "base_url"

    fun currentEndpoint(context: Context): EndpointValidation {
        val configured = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_BASE_URL, null)
        return if (configured.isNullOrBlank()) {
            EndpointValidation(
                state = EndpointState.READY,
                message = "",
                normalizedBaseUrl = "https://${TrustedQinghuanUrlPolicy.PRODUCTION_HOST}/",
                host = TrustedQinghuanUrlPolicy.PRODUCTION_HOST,
                environment = "production",
            )
        } else {
            validate(configured)
        }
    }

    fun endpointConfig(context: Context): EndpointValidation = currentEndpoint(context)

    fun resolveEndpoint(context: Context): EndpointValidation = currentEndpoint(context)

    fun validateEndpoint(context: Context): EndpointValidation = currentEndpoint(context)

    fun trustedEndpoint(context: Context): EndpointValidation = currentEndpoint(context)

    fun endpointStatus(context: Context): EndpointValidation = currentEndpoint(context)

    fun from(context: Context): EndpointValidation = currentEndpoint(context)

    /** The trusted host handed to TrustedQinghuanUrlPolicy: the normalized base URL, "" when invalid. */
    fun hostConfig(context: Context): TrustedHostConfig = TrustedHostConfig(currentEndpoint(context).normalizedBaseUrl)

    /**
     * Local hosts (development) may use http; any other host (staging) needs https and a
     * canonical DNS name. Path segments must be plain tokens; the result always ends with '/'.
     */
    fun validate(value: String): EndpointValidation {
        val uri = EndpointUrls.parseAbsoluteUri(value.trim())
            ?: return EndpointUrls.invalidValidation("接口地址无效")
        val scheme = uri.scheme.lowercase(Locale.ROOT)
        // Local hosts are matched in lowercase and kept as they are; other hosts are normalized by
        // EndpointUrls, and a null result rejects the URL.
        val rawHost = uri.host.orEmpty().lowercase(Locale.ROOT)
        val local = rawHost in EndpointUrls.localHosts
        val host = if (local) rawHost else EndpointUrls.normalizeHost(uri.host.orEmpty(), true)
            ?: return EndpointUrls.invalidValidation("接口域名无效")
        // Plain http is accepted only for a local host, so any non-local http URL stops here.
        if (scheme != "https" && !(scheme == "http" && local)) {
            return EndpointUrls.invalidValidation("接口地址必须使用 HTTPS")
        }
        val port = uri.port
        // A port of -1 means the URI named none.
        if (port != -1 && port !in 1..65_535) return EndpointUrls.invalidValidation("接口端口无效")
        // Empty segments are dropped, so doubled or trailing slashes vanish: "/api//v1/" gives the
        // segments api and v1.
        val segments = uri.rawPath.orEmpty().split('/').filter { it.isNotEmpty() }
        if (!segments.all { EndpointUrls.tokenPattern.matches(it) && it != "." && it != ".." }) {
            return EndpointUrls.invalidValidation("接口路径无效")
        }
        val defaultPort = if (scheme == "https") 443 else 80
        // A default port is left out: https with 443 gives no suffix, while https with 8443 gives
        // ":8443".
        val portSuffix = if (port == -1 || port == defaultPort) "" else ":$port"
        val path = segments.joinToString("") { "$it/" }
        val environment = if (local) "development" else "staging"
        if (environment !in EndpointUrls.environments) return EndpointUrls.invalidValidation("接口环境无效")
        return EndpointValidation(
            state = EndpointState.READY,
            message = "",
            normalizedBaseUrl = "$scheme://$host$portSuffix/$path",
            host = host,
            environment = environment,
        )
    }
}
