package account.storage

import android.content.Context
import android.util.AtomicFile
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File

internal class PendingPurgeStore(context: Context) {
    private val file = AtomicFile(File(context.applicationContext.noBackupFilesDir, "pending-account-data-purge-v1"))

    /**
     * A missing file means NotStarted; any read error or malformed content yields CheckpointData.
     */
    fun readPendingPurge(): AccountSessionPresenter =
        if (!file.baseFile.exists()) NotStarted else runCatching {
            DataInputStream(BufferedInputStream(file.openRead(), 8192)).use { input ->
                val passCount = input.readInt()

                val userId = input.readLong()
                // Requires exactly one pass, a positive user id and no trailing bytes.
                check(passCount == 1 && userId > 0L && input.read() == -1)
                Data(userId)
            }
        }.getOrDefault(CheckpointData)

    private companion object {
        val LOCK = Any()
    }
}
