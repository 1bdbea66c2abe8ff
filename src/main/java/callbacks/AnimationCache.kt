/*
 * Stores downloaded gift animations as files in a folder under the app cache directory. Each file
 * is named by a SHA-256 hex digest of the lowercase type plus the URL. A write goes to a temp file
 * that is then renamed into place, and every write ends with a trim that enforces both a file
 * count limit and a total size limit. A read checks the size bounds and the payload before
 * returning bytes, and it refreshes the modified time so that trim treats a hit as recent.
 */
package callbacks

import android.content.Context
import java.io.File

class AnimationCache(context: Context) {
    @JvmField
    val cacheDir = File(context.applicationContext.cacheDir, CACHE_DIR_NAME)

    /**
     * Returns null for a missing file, a length outside MIN_ANIMATION_BYTES up to the type's
     * limit, a read error, or an invalid payload. Only an invalid payload deletes the file. For
     * example, a 600000-byte svg file fails the length check against the svg limit and is left in
     * place.
     */
    fun readCached(url: String, type: String): ByteArray? = cacheFile(url, type).takeIf { it.isFile }
        ?.takeIf { it.length() in MIN_ANIMATION_BYTES..maxBytes(type) }
        ?.let { runCatching { it.readBytes() }.getOrNull() }
        ?.takeIf {
            val valid = isValidPayload(type, it)
            if (!valid) cacheFile(url, type).delete()
            valid
        }
        ?.also { cacheFile(url, type).setLastModified(System.currentTimeMillis()) }

    fun writeCache(bytes: ByteArray, url: String, type: String) {
        val maxBytes = maxBytes(type)
        // Invalid or oversized bytes are dropped without any signal, and runCatching below also
        // swallows I/O errors, so callers cannot tell a skipped write from a stored one.
        if (!isValidPayload(type, bytes) || bytes.size.toLong() > maxBytes) return
        runCatching {
            cacheDir.mkdirs()
            val target = cacheFile(url, type)
            val temporary = File.createTempFile("gift-", ".tmp", cacheDir)
            temporary.outputStream().use { it.write(bytes) }
            // If renameTo reports failure, the copy with overwrite still replaces the target, and
            // the temp file is deleted afterwards.
            if (!temporary.renameTo(target)) {
                temporary.copyTo(target, overwrite = true)
                temporary.delete()
            }
            trimCache()
        }
    }

    fun trimCache() {
        // Newest first; files past the count or total size limit are removed.
        val files = cacheDir.listFiles()
            ?.filter { it.isFile }
            ?.sortedWith(FileModifiedComparator())
        // Sizes accumulate in sort order and include deleted files, so once the running total
        // passes the cap, every later file is also removed. With 100 small files, indexes 96 to 99
        // are deleted.
        var totalBytes = 0L
        files.orEmpty().forEachIndexed { index, file ->
            totalBytes += file.length()
            if (index >= MAX_CACHED_ANIMATIONS || totalBytes > MAX_TOTAL_CACHE_BYTES) {
                file.delete()
            }
        }
    }

    fun cacheFile(url: String, type: String): File {
        // The type is trimmed and lowercased in both the key and the extension, so "SVGA" and "
        // svga" map to one file, while the URL is used exactly as given.
        val cacheKey = "${type.trim().lowercase()}|$url"
        val digest = java.security.MessageDigest.getInstance("SHA-256")
            .digest(cacheKey.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return File(cacheDir, "$digest.${type.trim().lowercase()}")
    }

    companion object {
        private const val CACHE_DIR_NAME = "gift-animations-v1"
        const val MIN_ANIMATION_BYTES = 16
        const val MAX_ANIMATION_BYTES = 12_582_912L
        const val MAX_SVG_ANIMATION_BYTES = 524_288L
        private const val MAX_CACHED_ANIMATIONS = 96
        private const val MAX_TOTAL_CACHE_BYTES = 134_217_728L

        /**
         * Only svg gets the smaller limit; every other type shares MAX_ANIMATION_BYTES.
         */
        private fun maxBytes(type: String): Long = when {
            type.equals("svg", ignoreCase = true) -> MAX_SVG_ANIMATION_BYTES
            else -> MAX_ANIMATION_BYTES
        }

        /**
         * Binary types are refused when their trimmed text form starts with '<', which turns away
         * markup responses. An svg payload must make SvgSanitizer.sanitize return non-null. Any
         * other type is never valid, so both readCached and writeCache refuse it.
         */
        @JvmStatic
        fun isValidPayload(type: String, bytes: ByteArray): Boolean = when (type.trim().lowercase()) {
            "svga", "mp4", "mov" -> bytes.size >= MIN_ANIMATION_BYTES && !bytes.toString(Charsets.UTF_8).trim().startsWith("<")
            "svg" -> bytes.size >= MIN_ANIMATION_BYTES && SvgSanitizer.sanitize(bytes.toString(Charsets.UTF_8)) != null
            else -> false
        }
    }
}
