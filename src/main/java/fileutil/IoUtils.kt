/*
 * Small helpers: a null-or-empty text check, and a stream copy that closes both streams when it is
 * done.
 */
package fileutil

import java.io.InputStream
import java.io.OutputStream

object IoUtils {
    @JvmStatic
    fun isEmpty(text: String?): Boolean = text == null || text.isEmpty()

    /** Copies [input] to [output] and closes both. */
    @JvmStatic
    fun copy(input: InputStream, output: OutputStream) {
        input.use { source -> output.use { target -> source.copyTo(target) } }
    }
}
