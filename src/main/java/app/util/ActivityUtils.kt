package app.util

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import app.endpoint.EndpointState
import app.ui.widget.PermissionType
import app.endpoint.EndpointUrls
import app.endpoint.EndpointValidation
import java.util.Locale

/**
 * The app's API endpoint: the base URL is a setting (SharedPreferences "qinghuan_endpoint", key
 * "base_url", a full http(s) URL). Anything else reads as INVALID with a message.
 */
internal object ActivityUtils {
    class HostConfig(val trustedHost: String)

    fun currentEndpoint(context: Context): EndpointValidation {
        val raw = context.applicationContext
            .getSharedPreferences("qinghuan_endpoint", Context.MODE_PRIVATE)
            .getString("base_url", null)
            ?.trim()
            .orEmpty()
        if (raw.isEmpty()) return EndpointUrls.invalidValidation("未配置服务器地址")
        val uri = EndpointUrls.parseAbsoluteUri(raw)
            ?: return EndpointUrls.invalidValidation("服务器地址无效")
        val scheme = uri.scheme.lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") return EndpointUrls.invalidValidation("服务器地址无效")
        val host = uri.host.lowercase(Locale.ROOT)
        val port = if (uri.port == -1) "" else ":${uri.port}"
        val path = uri.rawPath.orEmpty().trimEnd('/')
        return EndpointValidation(
            state = EndpointState.READY,
            message = "",
            normalizedBaseUrl = "$scheme://$host$port$path/",
            host = host,
            environment = "development",
        )
    }

    fun resolveEndpoint(context: Context): EndpointValidation = currentEndpoint(context)

    fun trustedEndpoint(context: Context): EndpointValidation = currentEndpoint(context)

    /**
     * Explains why the permission is needed; "继续" then runs onProceed, which makes the system
     * request, while "暂不" leaves everything as it is.
     */
    @JvmStatic
    fun requestPermission(activity: Activity, type: PermissionType, onProceed: () -> Any?) {
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity)
            .setTitle(type.title)
            .setMessage(type.message)
            .setPositiveButton("继续") { _, _ -> onProceed() }
            .setNegativeButton("暂不", null)
            .show()
    }

    /** The host that uploaded media and update packages must come from: the endpoint's host. */
    fun hostConfig(context: Context): HostConfig = HostConfig(currentEndpoint(context).host)
}
