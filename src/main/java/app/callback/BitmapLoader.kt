/*
 * Decodes an image at a content Uri into a Bitmap. On API 28 and above it hands the source to
 * ImageDecoder with a HeaderDecodedListener. Below that it opens the stream twice. The first pass
 * reads only the dimensions, and the second decodes with a power-of-two sample size so the longer
 * side ends up at most 1600 px. Unreadable input ends in an exception.
 */
package app.callback

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import java.io.IOException

object BitmapLoader {
    @Throws(IOException::class)
    fun decodeSampledBitmap(context: Context, uri: Uri): Bitmap {
        if (Build.VERSION.SDK_INT >= 28) {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            return ImageDecoder.decodeBitmap(source, HeaderDecodedListener(0))
        }
        val options = BitmapFactory.Options()
        var sampleSize = 1
        // In bounds-only mode decodeStream allocates no pixels and only fills outWidth and
        // outHeight, so the size is known before any memory is committed.
        options.inJustDecodeBounds = true
        val contentResolver = context.contentResolver
        val inputStream = contentResolver.openInputStream(uri)
        if (inputStream != null) {
            inputStream.use {
                BitmapFactory.decodeStream(it, null, options)
            }
        }
        // Throws IllegalStateException when the first stream was null or the bounds pass could not
        // read a size.
        check(options.outWidth > 0 && options.outHeight > 0)
        // Double the sample size until the longer side fits within 1600 px.
        while (maxOf(options.outWidth / sampleSize, options.outHeight / sampleSize) > 1600) {
            // For a 5000x3000 image, 5000 exceeds 1600, so the size becomes 2; 2500 still exceeds
            // it, so it becomes 4; 1250 fits, and decoding runs at 4.
            sampleSize *= 2
        }
        val contentResolver2 = context.contentResolver
        // A second stream is needed because `use` closed the first one after the bounds pass.
        val inputStream2 = contentResolver2.openInputStream(uri)
        if (inputStream2 != null) {
            val bitmap = inputStream2.use {
                val decodeOptions = BitmapFactory.Options().apply {
                    inSampleSize = sampleSize
                }
                BitmapFactory.decodeStream(it, null, decodeOptions)
            }
            if (bitmap != null) {
                return bitmap
            }
        }
        // Reached when the second stream is null or the full decode returns null.
        throw IllegalStateException("无法读取邀约截图")
    }
}
