/*
 * Builds per-account, per-peer file paths under the app's files directory for one pending image
 * and one pending voice file, and checks image and video files against size and format limits.
 * deletePendingMedia and savePendingImage both begin with pendingMediaFile and do nothing when it
 * returns null. savePendingImage writes to a temporary file and reads it back through probeImage
 * before renaming it into place. rotateBitmap redraws a bitmap according to an EXIF orientation
 * value.
 */
package app.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import app.auth.AuthSessionStore
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt

internal object MediaFiles {
    fun pendingMediaFile(context: Context, targetUserId: String, type: String): File? {
        // The owner id comes from the stored session. A missing session or user, or an id of 0 or
        // below, returns null, so no path is built without a positive owner id.
        val ownerUserId = AuthSessionStore(context.applicationContext)
            .loadSession()
            ?.user
            ?.id
            ?.takeIf { it > 0L }
            ?.toString() ?: return null
        // After trimming, the target must be a decimal string with no leading zero. For example, "
        // 42 " becomes "42", while "042", "0" or "../x" return null, so this path segment never
        // holds a separator.
        val validTarget = targetUserId.trim().takeIf { it.matches(Regex("[1-9][0-9]*")) } ?: return null
        // Only "image" and "voice" have a fixed filename; any other type returns null. Each
        // owner/target pair therefore holds at most one pending file of each kind.
        val filename = when (type) {
            "image" -> "pending_image.bin"
            "voice" -> "pending_voice.m4a"
            else -> return null
        }
        return File(context.filesDir, "chat_media/$ownerUserId/$validTarget/$filename")
    }

    fun deletePendingMedia(context: Context, targetUserId: String, type: String) {
        val file = pendingMediaFile(context, targetUserId, type) ?: return
        file.delete()
        // The target directory is removed only once it is empty, so deleting the image leaves it
        // in place while a voice file remains. The owner directory above it is never removed here.
        file.parentFile?.takeIf { it.listFiles()?.isEmpty() == true }?.delete()
    }

    fun savePendingImage(context: Context, targetUserId: String, bitmap: Bitmap): Boolean {
        val destination = pendingMediaFile(context, targetUserId, "image") ?: return false
        // The temporary file sits beside the destination, so the destination only ever receives a
        // file that has passed every check below.
        val temporary = File(destination.parentFile, "pending_image.bin.tmp")
        return runCatching {
            // A bitmap with a side outside 1..2048 pixels fails before any file is opened.
            // runCatching turns that into a false return.
            check(bitmap.width in 1..2_048 && bitmap.height in 1..2_048)
            destination.parentFile?.mkdirs()
            FileOutputStream(temporary).use { output ->
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output))
                // Flushes the written bytes to disk before the size and decode checks read the
                // file back.
                output.fd.sync()
            }
            // At most 15 MiB
            check(temporary.length() in 1..15_728_640L)
            // Reads the written JPEG back through probeImage to confirm it decodes as a supported
            // type within that method's limits.
            check(probeImage(temporary) != null)
            // The old pending image is removed just before the rename. If the rename then fails,
            // onFailure deletes the temporary file and no pending image remains.
            destination.delete()
            check(temporary.renameTo(destination))
        }.onFailure {
            temporary.delete()
        }.isSuccess
    }

    fun probeVideoDuration(file: File): Int? {
        // Missing files, empty files and files over 1 MiB are rejected without creating a
        // retriever.
        if (!file.isFile || file.length() !in 1..(1024L * 1024L)) return null
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            // The duration metadata is in milliseconds, rounded to whole seconds and required to
            // fall in 1..60. For example, 1499 ms gives 1, while 60600 ms gives 61 and returns
            // null.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?.takeIf { it > 0L }
                ?.let { (it / 1_000.0).roundToInt() }
                ?.takeIf { it in 1..60 }
        } catch (e: RuntimeException) {
            null
        } finally {
            // Runs whether extraction succeeds or throws, and any failure from release itself is
            // swallowed.
            runCatching { retriever.release() }
        }
    }

    fun probeImage(file: File): ImageProbe? {
        // At most 15 MiB
        if (!file.isFile || file.length() !in 1..15_728_640L) return null
        // A bounds-only decode fills in width, height and MIME type without allocating pixels.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        // Each side must be 1..8192 and the pixel count at most 40000000, so 8192 × 8192
        // (67108864) fails even though each side passes. A failed decode leaves outWidth at -1,
        // which is rejected here.
        if (options.outWidth !in 1..8_192 || options.outHeight !in 1..8_192 ||
            options.outWidth.toLong() * options.outHeight > 40_000_000L
        ) {
            return null
        }
        // The MIME type is lower-cased and mapped to a type/extension pair; anything other than
        // JPEG, PNG or WebP returns null.
        return when (options.outMimeType?.lowercase()) {
            "image/jpeg" -> "image/jpeg" to "jpg"
            "image/png" -> "image/png" to "png"
            "image/webp" -> "image/webp" to "webp"
            else -> null
        }?.let { ImageProbe(it.first, it.second, file) }
    }

    fun rotateBitmap(source: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        // Transpose and transverse first rotate, then mirror horizontally; postScale applies the
        // mirror after the rotation.
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
            else -> return source
        }
        // Reached only for the seven listed orientations. Any other value has already returned the
        // same source instance unchanged.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }
}
