/*
 * A mutable holder of client settings, each field starting at a default value. Fields are plain
 * vars with no validation or cross-checks, so callers may set any combination. The two interceptor
 * lists are vals that are filled in place.
 */
package app.network.client

import app.insets.DecorViewInsetsHelper
import app.listeners.WindowInsetsListener
import app.security.CertificatePinner
import app.wrapper.TypedWrapper
import java.net.ProxySelector
import javax.net.SocketFactory
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

class ClientConfig() {
    var dispatcher: DecorViewInsetsHelper? = null
    var proxySelector: ProxySelector? = null
    var sslSocketFactory: SSLSocketFactory? = null
    /**
     * Both start null and are set independently; nothing here requires them to be set together.
     */
    var trustManager: X509TrustManager? = null
    var cacheConfig: com.bumptech.glide.d_2? = null
    var pingInterval: Int = 0
    var connectionPool: Dispatcher = Dispatcher()
    var routeDatabase: TypedWrapper = TypedWrapper(0.toByte(), 11)
    /**
     * These lists are never reassigned, so callers append entries; the two lists are kept
     * separate.
     */
    val interceptors: ArrayList<Any> = ArrayList()
    val networkInterceptors: ArrayList<Any> = ArrayList()
    var cookieJar: WindowInsetsListener = WindowInsetsListener(0)
    /**
     * Retry and both redirect flags default to enabled.
     */
    var retryOnConnectionFailure: Boolean = true
    var authenticator: PathSegments = DefaultPathSegments.NONE
    var followRedirects: Boolean = true
    var followSslRedirects: Boolean = true
     var proxyAuthenticator: PathSegments = PathSegments.DEFAULT_PROXY
     var sourceAuthenticator: PathSegments = PathSegments.DEFAULT_SOURCE
     var serverAuthenticator: PathSegments = DefaultPathSegments.NONE
    var socketFactory: SocketFactory = SocketFactory.getDefault()
    var connectionSpecs: List<Any> = HttpClient.DEFAULT_CONNECTION_SPECS
    var protocols: List<Any> = HttpClient.DEFAULT_PROTOCOLS
    var certificatePinner: CertificatePinner = CertificatePinner.DEFAULT
    var dns: ConnectionSpecs = ConnectionSpecs.DEFAULT
    /**
     * All three timeouts start at 10000; nothing here rejects zero or negative values.
     */
    var connectTimeout: Int = 10000
    var readTimeout: Int = 10000
    var writeTimeout: Int = 10000
    /**
     * Starts at 1024 and, like the other fields, can be overwritten with any Long.
     */
    var minWebSocketMessageSize: Long = 1024L
}
