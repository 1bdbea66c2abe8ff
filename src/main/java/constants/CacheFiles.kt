package constants

import java.io.File

/**
 * Cache files of downloaded SVGA animations: one "<cache key>.svga" file per key, in the svga
 * folder of the temporary directory (the app's cache folder on Android).
 */
object CacheFiles {
    fun fileFor(cacheKey: String): File =
        File(File(System.getProperty("java.io.tmpdir") ?: ".", "svga").apply { mkdirs() }, "$cacheKey.svga")
}
