/*
 * Finds per-account chat caches on disk and evicts the oldest ones that hold no retained data
 * until their combined size fits a byte budget. listAccountCaches merges owner hashes found in
 * database file names and in media subdirectory names, then sizes each owner's database, its -wal,
 * -shm and -journal side files and its media tree with saturating sums. trimToBudget walks those
 * entries oldest first and skips the protected owner. It briefly opens each existing database to
 * count rows, and deletes files only when both counts are zero. The reported after size is
 * measured again from disk, not taken from the running estimate.
 */
package account.storage

import android.content.Context
import app.chat.util.ChatCacheHelper
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase
import java.io.File

internal class AccountCacheManager(context: Context) {
    /**
     * Held as the application context so the manager does not keep a shorter-lived context alive.
     */
    private val appContext = context.applicationContext

    /** Computes local bytes without opening, migrating, checkpointing, or deleting a database. */
    fun listAccountCaches(): List<CacheEntry> {
        // Only database names of the chat-cache form with a 32-character lowercase hex hash yield
        // an owner, and group 1 is that hash.
        val databaseOwners = appContext.databaseList().mapNotNull { name ->
            DATABASE_NAME_PATTERN.matchEntire(name)?.groupValues?.get(1)
        }
        val mediaRoot = File(appContext.cacheDir, "qinghuan-media")
        // listFiles returns null when the media root is missing or unreadable, so owners fall back
        // to an empty list below; only directories named by a 32-hex hash count.
        val mediaOwners = mediaRoot.listFiles()
            ?.filter { it.isDirectory }
            ?.mapNotNull { directory -> directory.name.takeIf { OWNER_HASH_PATTERN.matches(it) } }
        // An owner with both a database and a media directory appears once after distinct, and
        // database owners come first in discovery order.
        return (databaseOwners + (mediaOwners ?: emptyList())).distinct().map { ownerHash ->
            require(OWNER_HASH_PATTERN.matches(ownerHash)) { "Invalid account storage owner" }
            val databaseFile = appContext.getDatabasePath("qinghuan-chat-$ownerHash.db")
            val mediaDirectory = File(mediaRoot, ownerHash)
            // Side files that do not exist add 0 bytes because totalSizeBytes checks existence
            // first.
            val managedFiles = listOf(
                databaseFile,
                File(databaseFile.absolutePath + "-wal"),
                File(databaseFile.absolutePath + "-shm"),
                File(databaseFile.absolutePath + "-journal"),
            ) + mediaDirectory
            CacheEntry(
                ownerHash = ownerHash,
                databaseFile = databaseFile,
                mediaDirectory = mediaDirectory,
                databaseBytes = managedFiles.fold(0L) { total, file -> total.saturatingAdd(totalSizeBytes(file)) },
                lastUpdatedMillis = managedFiles.maxOfOrNull(::newestModifiedTime) ?: 0L,
            )
        }
    }

    /**
     * Sums every owner except protectedOwnerHash; passing null matches no owner, so it totals all
     * caches, and each call rescans the disk.
     */
    fun bytesExcludingOwner(protectedOwnerHash: String?): Long = listAccountCaches()
        .filterNot { it.ownerHash == protectedOwnerHash }
        .fold(0L, { total, entry -> total.saturatingAdd(entry.databaseBytes) })

    /**
     * Deletes recoverable account caches until the total is within budget. The size
     * total includes the protected active owner, but the active owner is never
     * eligible for deletion.
     */
    fun trimToBudget(budgetBytes: Long, protectedOwnerHash: String?): AccountCacheTrimResult {
        // A budget of 0 is allowed and means every removable cache should go.
        require(budgetBytes >= 0) { "Account cache budget must not be negative" }
        val initialEntries = listAccountCaches()
        val beforeBytes = initialEntries.fold(0L) { total, entry -> total.saturatingAdd(entry.databaseBytes) }
        // Nothing is opened or deleted when already within budget, e.g. 800 bytes against a
        // 1,000-byte budget.
        if (beforeBytes <= budgetBytes) {
            return AccountCacheTrimResult(
                beforeBytes = beforeBytes,
                afterBytes = beforeBytes,
                budgetBytes = budgetBytes,
                evictedOwnerHashes = emptyList(),
                protectedOwnerHashes = emptyList(),
                inspectionFailedOwnerHashes = emptyList(),
                deletionSucceeded = true,
            )
        }

        // Running estimate used only to stop early; it drops by each evicted entry's measured
        // size.
        var afterBytes = beforeBytes
        val evicted = mutableListOf<String>()
        val protectedOwners = mutableListOf<String>()
        val inspectionFailed = mutableListOf<String>()
        var deletionSucceeded = true

        // Oldest lastUpdatedMillis first, with ties broken by hash so the order is deterministic.
        initialEntries
            .sortedWith(compareBy({ it.lastUpdatedMillis }, { it.ownerHash }))
            .forEach { entry ->
                if (afterBytes <= budgetBytes) return@forEach
                // The active owner counts toward the total but is recorded as protected without
                // inspection, and only if the loop reaches it before the budget is met.
                if (entry.ownerHash == protectedOwnerHash) {
                    protectedOwners += entry.ownerHash
                    return@forEach
                }

                // Rows still held by the cache keep it; the database is always closed again after inspection.
                val validation = if (!entry.databaseFile.exists()) {
                    // With no database file there are no rows to keep, so any remaining media is
                    // removable.
                    CacheValidation.RECOVERABLE
                } else {
                    try {
                        // Any exception, including while opening, marks the owner FAILED and
                        // leaves its files in place.
                        val dao = ChatCacheDatabase.limitConfig.getDatabase(appContext, entry.ownerHash).getCacheStore()
                        if (dao.countRecords(entry.ownerHash) > 0 ||
                            dao.countRetainedRows(entry.ownerHash) > 0
                        ) {
                            CacheValidation.PROTECTED
                        } else {
                            CacheValidation.RECOVERABLE
                        }
                    } catch (error: Throwable) {
                        CacheValidation.FAILED
                    } finally {
                        // Closing happens before the deletion branch below, so deleteDatabaseFiles
                        // does not act on a database this method left open.
                        ChatCacheHelper.closeDatabase(entry.ownerHash)
                    }
                }
                when (validation) {
                    CacheValidation.RECOVERABLE -> {
                        // A missing database counts as deleted; otherwise the helper's boolean
                        // result decides.
                        val databaseFilesDeleted =
                            !entry.databaseFile.exists() ||
                                ChatCacheHelper.deleteDatabaseFiles(appContext, entry.ownerHash)
                        val mediaDirectoryDeleted =
                            !entry.mediaDirectory.exists() || entry.mediaDirectory.deleteRecursively()
                        // A partial deletion leaves the owner out of evicted and the estimate
                        // unchanged, so later entries are still tried.
                        if (databaseFilesDeleted && mediaDirectoryDeleted) {
                            evicted += entry.ownerHash
                            // Clamped at zero, e.g. an estimate of 5,000 minus 6,000 stays 0
                            // rather than going negative.
                            afterBytes = (afterBytes - entry.databaseBytes).coerceAtLeast(0L)
                        } else {
                            deletionSucceeded = false
                        }
                    }

                    CacheValidation.PROTECTED -> protectedOwners += entry.ownerHash
                    CacheValidation.FAILED -> inspectionFailed += entry.ownerHash
                }
            }

        // The after size is rescanned including the protected owner, so it reflects files that
        // partial deletions left behind.
        return AccountCacheTrimResult(
            beforeBytes = beforeBytes,
            afterBytes = bytesExcludingOwner(null),
            budgetBytes = budgetBytes,
            evictedOwnerHashes = evicted,
            protectedOwnerHashes = protectedOwners.distinct(),
            inspectionFailedOwnerHashes = inspectionFailed.distinct(),
            deletionSucceeded = deletionSucceeded,
        )
    }

    companion object {
        /**
         * Returns the latest lastModified of the node or any descendant, recursing through
         * directories; negative times clamp to 0.
         */
        fun newestModifiedTime(file: File): Long {
            if (!file.exists()) return 0L
            val self = file.lastModified().coerceAtLeast(0L)
            if (file.isFile) return self
            return maxOf(self, file.listFiles()?.maxOfOrNull(::newestModifiedTime) ?: 0L)
        }

        /**
         * Sums regular file lengths recursively, saturating at Long.MAX_VALUE; a directory that
         * cannot be listed contributes 0.
         */
        fun totalSizeBytes(file: File): Long {
            if (!file.exists()) return 0L
            if (file.isFile) return file.length().coerceAtLeast(0L)
            return file.listFiles()?.fold(0L) { total, child ->
                total.saturatingAdd(totalSizeBytes(child))
            } ?: 0L
        }

        /** Adds without overflowing past [Long.MAX_VALUE]. */
        private fun Long.saturatingAdd(value: Long): Long =
            if (value > Long.MAX_VALUE - this) Long.MAX_VALUE else this + value

        /**
         * Lowercase only, so a directory named in uppercase hex is neither listed nor managed.
         */
        private val OWNER_HASH_PATTERN = Regex("[0-9a-f]{32}")
        private val DATABASE_NAME_PATTERN = Regex("qinghuan-chat-([0-9a-f]{32})\\.db")
    }
}
