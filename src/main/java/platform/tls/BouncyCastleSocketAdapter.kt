/*
 * SocketAdapter for BouncyCastle sockets, available whenever BouncyCastleSupport reports it. Its
 * companion holds an AndroidSocketAdapterFactory instance.
 */
package platform.tls

import app.call.AppHelper
import okhttp3.Protocol
import org.bouncycastle.jsse.BCSSLSocket
import platform.BouncyCastleSupport
import javax.net.ssl.SSLSocket

class BouncyCastleSocketAdapter : SocketAdapter {

    companion object {
        val factory = AndroidSocketAdapterFactory()
    }

    override fun isSupported(sslSocket: SSLSocket): Boolean {
        return false
    }

    override fun isAvailable(): Boolean {
        return BouncyCastleSupport.isAvailable
    }

    /**
     * ALPN names go into the BCSSLSocket parameters only for sockets that isSupported accepts;
     * other sockets are left unchanged.
     */
    override fun configureTls(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
        if (isSupported(sslSocket)) {
            sslSocket as BCSSLSocket

            sslSocket.parameters = sslSocket.parameters.apply {
                applicationProtocols = AppHelper.protocolNames(protocols).toTypedArray()
            }
        }
    }

    /**
     * The socket must be a BCSSLSocket, or the cast throws ClassCastException. An empty protocol
     * becomes null.
     */
    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        sslSocket as BCSSLSocket

        val protocol = sslSocket.applicationProtocol
        return if (protocol?.isNotEmpty() == true) protocol else null
    }
}
