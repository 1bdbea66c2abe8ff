// Stands for the package-private com.google.zxing.qrcode.encoder.MinimalEncoder of ZXing that R8 merged into
// telsavik/LocationDispatcher.kt; the ZXing on the class path does not make it public. Written from the calls
// there only: it holds the text, its charsets, the GS1 flag and the error-correction level.
package qrminimal

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.nio.charset.Charset

class MinimalEncoder(
    @JvmField val text: String,
    @JvmField val charsets: List<Charset>,
    @JvmField val isGS1: Boolean,
    @JvmField val ecLevel: ErrorCorrectionLevel?,
)
