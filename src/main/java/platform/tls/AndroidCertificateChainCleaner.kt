/*
 * Verifies a server certificate chain for a host through X509TrustManagerExtensions and returns
 * the chain that the platform reports as trusted.
 */
package platform.tls

import android.net.http.X509TrustManagerExtensions
import com.bumptech.glide.d_2
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager

class AndroidCertificateChainCleaner(
    private val trustManager: X509TrustManager,
    private val trustManagerExtensions: X509TrustManagerExtensions,
) : d_2() {

    /**
     * The list is assumed to hold only X509Certificates. A CertificateException becomes an
     * SSLPeerUnverifiedException that carries the original as its cause.
     */
    override fun g(hostname: String, chain: List<Certificate>): List<Certificate> {
        @Suppress("UNCHECKED_CAST")
        val certificates = (chain as List<X509Certificate>).toTypedArray()

        try {
            return trustManagerExtensions.checkServerTrusted(certificates, "RSA", hostname)
        } catch (e: CertificateException) {
            val exception = SSLPeerUnverifiedException(e.message)
            exception.initCause(e)
            throw exception
        }
    }

    /**
     * Equality and hash both rest on the identity of the trust manager instance.
     */
    override fun equals(other: Any?) = other is AndroidCertificateChainCleaner && other.trustManager === this.trustManager

    override fun hashCode() = System.identityHashCode(trustManager)
}
