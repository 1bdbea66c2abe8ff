package diskcache

import storage.DataSession
import java.io.File

/** A cache of files on disk: the file of a key, storing a key's data, emptying it. */
interface DiskCache {
    fun get(key: DiskCacheKey): File?

    fun put(key: DiskCacheKey, session: DataSession)

    fun clear()
}
