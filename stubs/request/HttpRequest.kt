// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/util3/AppUtils.kt only; plain behaviour.
package request

/** One upload request: target URL, headers and body. */
class HttpRequest {
    @JvmField var url: String? = null
    @JvmField var body: ByteArray? = null
    @JvmField val headers: MutableMap<String, String> = LinkedHashMap()

    /** Starts the header set afresh. */
    fun prepare() {
        headers.clear()
    }

    fun put(name: String, value: String) {
        headers[name] = value
    }
}
