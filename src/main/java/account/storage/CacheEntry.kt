package account.storage

import java.io.File

/** One account's local chat cache: its database (with side files) and media directory. */
internal data class CacheEntry(
    val ownerHash: String,
    val databaseFile: File,
    val mediaDirectory: File,
    val databaseBytes: Long,
    val lastUpdatedMillis: Long,
) {
    /** The tie-break key when entries are sorted: the owner hash. */
    @JvmField
    val key: String = ownerHash
}

/** What inspecting an account cache allows: delete it, keep it, or keep it after a failure. */
internal enum class CacheValidation {
    RECOVERABLE,
    PROTECTED,
    FAILED,
}
