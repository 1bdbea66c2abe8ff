/*
 * Stores a greeting image and voice clip for each id under the app's private files directory, and
 * turns a picked image Uri into a size-bounded JPEG there. saveGreetingImage opens the Uri three
 * times through the content resolver: first for size and MIME type, then to decode with a
 * power-of-two sample, then to read the EXIF orientation that applyExifOrientation applies. The
 * bitmap is then scaled down, flattened onto white if it has alpha, and compressed into a temp
 * file. The old file is moved to a backup and the temp file is renamed into its place.
 */
package app.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.util.Locale

/**
 * Pixel cap used by isValidImageSize, checked on the source image and again on the written JPEG.
 */
private const val MAX_IMAGE_PIXELS = 40_000_000L
private const val MAX_IMAGE_BYTES = 1_500_000L

/**
 * require throws IllegalArgumentException for ids of zero or below, so every path helper here
 * rejects them.
 */
internal fun greetingDir(context: Context, id: Long): File {
    require(id > 0L)
    return File(context.filesDir, "social_media/$id")
}
/**
 * True when no image is left: true if none existed, otherwise whatever delete() returns.
 */
internal fun deleteGreetingImage(context: Context, id: Long): Boolean = File(greetingDir(context, id), "greeting_image.bin").let { !it.exists() || it.delete() }
internal fun deleteGreetingVoice(context: Context, id: Long) {
    File(greetingDir(context, id), "greeting_voice.m4a").takeIf { it.exists() }?.delete()
}

/**
 * EXIF codes 2 to 8 become a flip, a rotation or both; any other code returns the same instance,
 * which lets callers tell whether a new bitmap was made.
 */
internal fun applyExifOrientation(bitmap: Bitmap, orientation: Int): Bitmap {
    val matrix = Matrix()
    when (orientation) {
        2 -> matrix.setScale(-1f, 1f)
        3 -> matrix.setRotate(180f)
        4 -> matrix.setScale(1f, -1f)
        5 -> {
            matrix.setRotate(90f)
            matrix.postScale(-1f, 1f)
        }
        6 -> matrix.setRotate(90f)
        7 -> {
            matrix.setRotate(-90f)
            matrix.postScale(-1f, 1f)
        }
        8 -> matrix.setRotate(-90f)
        else -> return bitmap
    }
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

/**
 * Each side must be 1..8192 and the area at most MAX_IMAGE_PIXELS: 6000x6000 (36 million) passes,
 * 8192x8192 (about 67 million) fails. The Long product cannot overflow.
 */
internal fun isValidImageSize(width: Int, height: Int): Boolean = width in 1..8192 && height in 1..8192 && width.toLong() * height <= MAX_IMAGE_PIXELS

/**
 * Never throws to the caller: any failure inside runCatching gives false and removes the temp
 * file.
 */
internal fun saveGreetingImage(context: Context, id: Long, uri: Uri): Boolean {
    val target = File(greetingDir(context, id), "greeting_image.bin")
    val directory = target.parentFile ?: return false
    if (!directory.exists() && !directory.mkdirs()) return false
    val temp = File(directory, "greeting_image.bin.tmp")
    val backup = File(directory, "greeting_image.bin.bak")
    return runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (context.contentResolver.openInputStream(uri) ?: error("Unable to open selected image")).use { BitmapFactory.decodeStream(it, null, bounds) }
        check(isValidImageSize(bounds.outWidth, bounds.outHeight))
        val type = bounds.outMimeType?.lowercase(Locale.ROOT)
        check(type == "image/jpeg" || type == "image/png" || type == "image/webp")
        var sample = 1
        // Doubles the sample until the longest side fits 4096, e.g. 8000x6000 goes from 1 to 2 and
        // decodes at about 4000x3000.
        while (maxOf(bounds.outWidth / sample, bounds.outHeight / sample) > 4096) sample *= 2
        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, decodeOptions) } ?: error("Unable to decode selected image")
        // Missing streams or unreadable EXIF fall back to ORIENTATION_NORMAL instead of failing
        // the save.
        val exifOrientation = context.contentResolver.openInputStream(uri)?.use { runCatching { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }.getOrDefault(ExifInterface.ORIENTATION_NORMAL) } ?: ExifInterface.ORIENTATION_NORMAL
        val oriented = applyExifOrientation(decoded, exifOrientation)
        // Recycles the source only when orientation produced a separate bitmap.
        if (oriented !== decoded) decoded.recycle()
        val largest = maxOf(oriented.width, oriented.height)
        val resized = if (largest > 2048) {
            // For 4000x3000 the factor is 0.512, giving 2048x1536.
            val factor = 2048f / largest
            Bitmap.createScaledBitmap(oriented, (oriented.width * factor).toInt().coerceAtLeast(1), (oriented.height * factor).toInt().coerceAtLeast(1), true).also {
                // createScaledBitmap can hand back the same instance, which must not be recycled.
                if (it !== oriented) oriented.recycle()
            }
        } else oriented
        // JPEG has no alpha channel, so transparent images are flattened onto white.
        val bitmap = if (resized.hasAlpha()) {
            // RGB_565 has no alpha channel, so drawing over the white fill leaves white where the
            // source was transparent.
            Bitmap.createBitmap(resized.width, resized.height, Bitmap.Config.RGB_565).also { flattened ->
                val canvas = Canvas(flattened)
                canvas.drawColor(Color.WHITE)
                canvas.drawBitmap(resized, 0f, 0f, null)
                resized.recycle()
            }
        } else resized
        // Lower the JPEG quality step by step until the file fits the size limit.
        var quality = 84
        do {
            temp.outputStream().use { output ->
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output))
                // Syncing to disk before the rename below keeps a half-written file from taking
                // the image's place.
                output.fd.sync()
            }
            // Qualities tried are 84, 77, 70, 63, 56 and 49; after 49 the value drops to 42, which
            // fails the loop test.
            quality -= 7
        } while (temp.length() > MAX_IMAGE_BYTES && quality >= 49)
        bitmap.recycle()
        val storedBytes = temp.length()
        // If even quality 49 is over the byte cap, this check throws and the old image stays.
        check(storedBytes in 1..MAX_IMAGE_BYTES)
        val preparedBounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Reads back only the header of the written file, to confirm it is a JPEG of an allowed
        // size.
        BitmapFactory.decodeFile(temp.absolutePath, preparedBounds)
        check(isValidImageSize(preparedBounds.outWidth, preparedBounds.outHeight))
        val preparedType = preparedBounds.outMimeType?.lowercase(Locale.ROOT)
        check(preparedType == "image/jpeg")
        // A stale backup is removed first so the rename of the current image into it can succeed.
        backup.delete()
        check(!target.exists() || target.renameTo(backup))
        // If the temp file cannot take the target's place, the backup is moved back so the
        // previous image survives.
        if (!temp.renameTo(target)) {
            if (backup.exists()) backup.renameTo(target)
            error("Unable to replace image")
        }
        backup.delete()
    }.onFailure { temp.delete() }.isSuccess
}
