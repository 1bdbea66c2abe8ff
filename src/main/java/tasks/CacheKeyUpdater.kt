package tasks

import java.security.MessageDigest

/** Adds an option's key bytes and value to a cache key digest. */
interface CacheKeyUpdater {
    fun update(bs: ByteArray, value: Any?, digest: MessageDigest)
}
