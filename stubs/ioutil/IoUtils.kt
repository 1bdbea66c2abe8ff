// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/util2/AppUtils.kt only; plain behaviour.
package ioutil

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

object IoUtils {
    fun isEmpty(value: String?): Boolean = value.isNullOrEmpty()

    /** Gzip of the bytes. */
    fun compress(data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { it.write(data) }
        return out.toByteArray()
    }
}
