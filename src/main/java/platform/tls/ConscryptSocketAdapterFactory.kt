/*
 * Chooses ConscryptSocketAdapter for sockets that Conscrypt owns, but only when ConscryptSupport
 * reports Conscrypt available.
 */
package platform.tls

import org.conscrypt.Conscrypt
import platform.ConscryptSupport
import javax.net.ssl.SSLSocket

class ConscryptSocketAdapterFactory : SocketAdapterFactory {

    override fun isSupported(sslSocket: SSLSocket): Boolean {
        return ConscryptSupport.isAvailable && Conscrypt.isConscrypt(sslSocket)
    }

    override fun create(sslSocket: SSLSocket): SocketAdapter {
        return ConscryptSocketAdapter()
    }
}
