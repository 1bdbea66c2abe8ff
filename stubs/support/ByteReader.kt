// Stands for an obfuscated library-internal type that R8 merged into app/dispatch/DispatchHolder.kt
// (the real one is not public in the library on the class path). Written from the calls there only.
package support

import java.io.IOException

/** Reads image header bytes. */
interface ByteReader {
    @Throws(IOException::class) fun readUInt16(): Int
    @Throws(IOException::class) fun readUInt8(): Short
    @Throws(IOException::class) fun skip(total: Long): Long
    @Throws(IOException::class) fun read(buffer: ByteArray, byteCount: Int): Int
}
