// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package netloc

/** Request state of network location; sending and scanning only mark what was asked. */
class NetworkLocationContext {
    fun interface Engine {
        fun setRequestParams(params: Any?)
    }

    @JvmField var engine: Engine? = null
    @JvmField var requestParams: Any? = null
    @JvmField var requestOptions: Any? = null
    @JvmField var forceRequest: Boolean = false
    @JvmField var requesting: Boolean = false
    @JvmField var scanEnabled: Boolean = false
    @JvmField var scanning: Boolean = false
    @JvmField var sentRequests: Int = 0

    fun updateOptions(options: Any?, immediate: Boolean) {
        requestOptions = options
    }

    fun isScanning(): Boolean = scanning

    fun startScan() {
        scanning = true
    }

    fun sendRequest() {
        sentRequests++
    }

    fun finishRequest(success: Boolean) {
        requesting = false
    }
}
