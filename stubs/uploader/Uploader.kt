// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/util3/AppUtils.kt only; plain behaviour.
package uploader

/** Sends report records to the SDK's collection server, which can't be had: records are dropped. */
open class Uploader {
    @Volatile
    @JvmField
    var closed: Boolean = false

    @Suppress("UNUSED_PARAMETER")
    open fun upload(data: ByteArray?, channel: Int, kind: Int, type: Int) {
    }
}
