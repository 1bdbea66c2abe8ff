/*
 * Turns a picked ID-card photo into a JPEG in app storage for one side, "front" or "back", and
 * returns null if any step throws. The image is read three times through the content resolver:
 * once for its bounds, once to decode it downsampled, and once for its EXIF orientation. The
 * bitmap is then rotated, scaled to a longest edge of at most 2048 px, and compressed at falling
 * quality until it fits in 1,000,000 bytes. The file is written as a hidden .part file and renamed
 * only after it passes the size check.
 */
package app.callback3

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.util.UUID

object RechargeImageCompressor {
    fun compressDocument(context: Context, source: Uri, side: String): File? = runCatching {
        require(side == "front" || side == "back")
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(source)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, bounds)
        }
        // A stream that cannot be opened or decoded leaves the bounds at zero or below, so this
        // require fails and the function returns null.
        require(bounds.outWidth > 0 && bounds.outHeight > 0)
        // Double the sample size until both edges fit in 4096 px.
        var sampleSize = 1
        // For example, 9000×6000 gives 4500 at a size of 2, still over 4096, and 2250 at a size of
        // 4, so 4 is used.
        while (maxOf(bounds.outWidth / sampleSize, bounds.outHeight / sampleSize) > 4096) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val decoded = resolver.openInputStream(source)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, options)
        } ?: throw IllegalStateException("无法读取身份证照片")
        // A missing or unreadable EXIF block falls back to ORIENTATION_NORMAL, so orientation
        // never makes the whole compression fail.
        val orientation = resolver.openInputStream(source)?.use { stream ->
            runCatching {
                ExifInterface(stream).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        } ?: ExifInterface.ORIENTATION_NORMAL
        var scaled = applyExifOrientation(decoded, orientation)
        // The original is recycled only when rotation produced a new bitmap, because an unrotated
        // image is the same object that is used below.
        if (scaled !== decoded) decoded.recycle()
        val longestEdge = maxOf(scaled.width, scaled.height)
        if (longestEdge > 2048) {
            // For example, 2250×1500 gives a ratio of about 0.910 and a result of 2048×1365, and
            // coerceAtLeast keeps very thin images at least 1 px wide.
            val ratio = 2048f / longestEdge
            val next = Bitmap.createScaledBitmap(
                scaled,
                (scaled.width * ratio).toInt().coerceAtLeast(1),
                (scaled.height * ratio).toInt().coerceAtLeast(1),
                true,
            )
            if (next !== scaled) scaled.recycle()
            scaled = next
        }
        val directory = File(context.filesDir, "recharge_warning_documents").apply {
            check(isDirectory || mkdirs())
        }
        val target = File(directory, "$side-${UUID.randomUUID()}.jpg")
        val temporary = File(directory, ".${target.name}.part")
        // Lower the JPEG quality until the file fits in 1 MB or the quality drops below 50.
        var quality = 85
        do {
            temporary.outputStream().use { output ->
                check(scaled.compress(Bitmap.CompressFormat.JPEG, quality, output))
                // The sync pushes the bytes to disk before the length check and the rename, so the
                // renamed file is complete.
                output.fd.sync()
            }
            // The qualities tried are 85, 78, 71, 64, 57 and 50, and after the attempt at 50 the
            // quality drops to 43 and the loop ends.
            quality -= 7
        } while (temporary.length() > 1_000_000L && quality >= 50)
        scaled.recycle()
        // If even quality 50 produces more than 1,000,000 bytes, or an empty file, this check
        // fails and the function returns null.
        check(temporary.length() in 1L..1_000_000L)
        check(temporary.renameTo(target))
        target
    }.getOrNull()

    /**
     * Maps an EXIF orientation to a matrix and returns a new bitmap with the matrix applied.
     * Normal and unknown values return the source itself, which callers detect with an identity
     * check before recycling.
     */
    fun applyExifOrientation(source: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                // Transpose is a 90° rotation followed by a horizontal mirror, and transverse is
                // the same with a −90° rotation, because postScale is applied after the rotation.
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            else -> return source
        }
        return Bitmap.createBitmap(
            source,
            0,
            0,
            source.width,
            source.height,
            matrix,
            true,
        )
    }
}
