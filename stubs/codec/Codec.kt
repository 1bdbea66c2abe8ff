// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package codec

import android.content.Context

/** The upload codec; hands the bytes on unchanged. */
object Codec {
    @JvmStatic
    fun encode(context: Context?, data: ByteArray?): ByteArray? = data
}
