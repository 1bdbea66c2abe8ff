// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/util3/AppUtils.kt only; plain behaviour.
package compress

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

/** Gzip of an upload body. */
object GzipUtils {
    /** The gzipped bytes; null for a null body or when compressing fails. */
    @JvmStatic
    fun gzip(data: ByteArray?): ByteArray? {
        if (data == null) return null
        return try {
            val out = ByteArrayOutputStream()
            GZIPOutputStream(out).use { it.write(data) }
            out.toByteArray()
        } catch (e: Exception) {
            null
        }
    }
}
