// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/util3/AppUtils.kt only; plain behaviour.
package request

/** The answer to an upload request: status code and body. */
open class HttpResponse {
    @JvmField var code: Int = 0
    @JvmField var data: ByteArray? = null
}
