/*
 * Factory whose isSupported always returns false and whose create returns a
 * BouncyCastleSocketAdapter.
 */
package platform.tls

import javax.net.ssl.SSLSocket

class AndroidSocketAdapterFactory : SocketAdapterFactory {

    override fun isSupported(sslSocket: SSLSocket): Boolean {
        return false
    }

    override fun create(sslSocket: SSLSocket): SocketAdapter {
        return BouncyCastleSocketAdapter()
    }
}
