// Stands for an obfuscated library-internal type that R8 merged into app/dispatch/DispatchHolder.kt
// (the real one is not public in the library on the class path). Written from the calls there only.
package gif

import java.nio.ByteBuffer

/** A pooled GIF header parser: its data and the header read. */
class HeaderParser {
    @JvmField var rawData: ByteBuffer? = null
    @JvmField var header: Any? = null
}
