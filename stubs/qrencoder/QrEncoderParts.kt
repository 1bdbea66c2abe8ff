// Stands for package-private internals of ZXing's QR encoder (com.google.zxing.qrcode.encoder: MinimalEncoder's
// Edge and ResultList.ResultNode, Encoder.willFit) that R8 merged into telsavik/LocationDispatcher.kt; the ZXing
// on the class path does not make them public. Written from the calls there only.
package qrencoder

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.decoder.Mode
import com.google.zxing.qrcode.decoder.Version
import qrminimal.MinimalEncoder
import telsavik.LocationDispatcher

/** One step of the encoder's edge chain: a run of characters in one mode and charset. */
class Edge(
    @JvmField val mode: Mode,
    @JvmField val fromPosition: Int,
    @JvmField val charsetEncoderIndex: Int,
    @JvmField val characterLength: Int,
    @JvmField val previous: Edge?,
)

/** A segment of the result list; the list (a kind-11 LocationDispatcher) holds the encoder in tertiary. */
class ResultNode(
    @JvmField val owner: LocationDispatcher,
    @JvmField val mode: Mode,
    @JvmField val fromPosition: Int,
    @JvmField val charsetEncoderIndex: Int,
    @JvmField val characterLength: Int,
) {
    /** Bytes of this segment's characters in its charset. */
    fun getEncodedLength(): Int {
        val encoder = owner.tertiary as MinimalEncoder
        val text = encoder.text.substring(fromPosition, fromPosition + characterLength)
        return text.toByteArray(encoder.charsets[charsetEncoderIndex]).size
    }

    override fun toString(): String = "$mode($fromPosition,$charsetEncoderIndex,$characterLength)"
}

object Encoder {
    /** ZXing's own Encoder.willFit, reached by its real name. */
    @JvmStatic
    fun willFit(numInputBits: Int, version: Version, ecLevel: ErrorCorrectionLevel): Boolean {
        val method = com.google.zxing.qrcode.encoder.Encoder::class.java.getDeclaredMethod(
            "willFit", Int::class.javaPrimitiveType, Version::class.java, ErrorCorrectionLevel::class.java,
        )
        method.isAccessible = true
        return method.invoke(null, numInputBits, version, ecLevel) as Boolean
    }
}
