// Stands for the obfuscated name R8 gave to Okio's ByteString factory (ByteString.encodeUtf8) in
// telsavik/LocationDispatcher.kt; hands on to Okio.
package encodingutil

import okio.ByteString
import okio.ByteString.Companion.encodeUtf8

object ByteStringFactory {
    @JvmStatic
    fun encodeUtf8(text: String): ByteString = text.encodeUtf8()
}
