/*
 * Reads the pending account-data purge marker from an AtomicFile in no-backup storage. A valid
 * file holds exactly an int count of 1 and a positive long user id, with no trailing bytes.
 */
package account.storage

import android.content.Context
import android.util.AtomicFile
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File

internal class PendingPurgeStore(context: Context) {
    val file = AtomicFile(File(context.applicationContext.noBackupFilesDir, "pending-account-data-purge-v1"))

    /**
     * A missing file means EmptyCacheOwner; any read error or malformed content yields UnreadableCacheOwner.
     */
    fun readPendingPurge(): CachedPerson =
        if (!file.baseFile.exists()) EmptyCacheOwner else runCatching {
            DataInputStream(BufferedInputStream(file.openRead(), 8192)).use { input ->
                val passCount = input.readInt()

                val userId = input.readLong()
                // E.g. a count of 2, an id of 0, or one extra byte fails check and becomes
                // UnreadableCacheOwner.
                check(passCount == 1 && userId > 0L && input.read() == -1)
                CacheOwner(userId)
            }
        }.getOrDefault(UnreadableCacheOwner)

    companion object {
        // Shared lock object; readPendingPurge does not take it itself.
        val LOCK = Any()
    }
}
