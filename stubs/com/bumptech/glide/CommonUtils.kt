// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package com.bumptech.glide

import com.amap.location.support.bean.location.AmapLocation
import java.io.Closeable

/** Small helpers: describe a location, pack upload bytes (unchanged), close quietly. */
object CommonUtils {
    @JvmStatic
    fun describe(location: AmapLocation?): String = location?.a ?: "null"

    @JvmStatic
    fun pack(data: ByteArray?): ByteArray? = data

    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (ignored: Exception) {
        }
    }
}
