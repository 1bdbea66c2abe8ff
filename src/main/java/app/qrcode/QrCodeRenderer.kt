/*
 * Encodes text with ZXing as a QR matrix (UTF-8, medium error correction, one-module margin) and
 * copies each module into an ARGB bitmap, black for set modules and white otherwise.
 */
package app.qrcode

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** Draws text as a square black-on-white QR code bitmap of size pixels (ZXing encodes it). */
object QrCodeRenderer {
    @JvmStatic
    fun create(size: Int, content: String): Bitmap {
        val matrix = QRCodeWriter().encode(
            content,
            BarcodeFormat.QR_CODE,
            size,
            size,
            mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1,
            ),
        )
        // The bitmap takes the matrix's own dimensions, not size.
        val width = matrix.width
        val height = matrix.height
        // Pixels fill row by row: with width 100, index 250 maps to x 50, y 2.
        val pixels = IntArray(width * height) { index ->
            if (matrix.get(index % width, index / width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
