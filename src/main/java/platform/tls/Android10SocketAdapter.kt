/*
 * Applies ALPN on Android 10 and later through the platform SSLSockets API, exposed as a
 * SocketAdapter.
 */
package platform.tls

import android.net.ssl.SSLSockets
import android.os.Build
import app.call.AppHelper
import compat.SslSocketCompat
import okhttp3.Protocol
import java.io.IOException
import javax.net.ssl.SSLSocket

/**
 * Android 10+ 的TLS适配器
 */
class Android10SocketAdapter : SocketAdapter {

    override fun isSupported(sslSocket: SSLSocket): Boolean = SSLSockets.isSupportedSocket(sslSocket)

    override fun isAvailable(): Boolean {
        return AppHelper.isAndroidPlatform() && Build.VERSION.SDK_INT >= 29
    }

    /**
     * Protocol names are set as the socket's application protocols after SslSocketCompat prepares
     * it. An IllegalArgumentException from the platform is rethrown as an IOException, so callers
     * see an ordinary I/O failure.
     */
    override fun configureTls(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
        try {
            SslSocketCompat.prepareSocket(sslSocket)
            sslSocket.sslParameters = sslSocket.sslParameters.apply {
                applicationProtocols = AppHelper.protocolNames(protocols).toTypedArray()
            }
        } catch (e: IllegalArgumentException) {
            throw IOException("Android internal error", e)
        }
    }

    /**
     * An empty or absent negotiated protocol is reported as null.
     */
    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        val protocol = sslSocket.applicationProtocol
        return if (protocol?.isNotEmpty() == true) protocol else null
    }
}
