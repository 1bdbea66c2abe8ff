package account.storage

import android.content.Context
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Keeps the shared media cache (cacheDir/qinghuan-media/image) within a byte budget; storage scans
 * and cache clearing run on its single background [executor].
 */
class CacheSpaceGuard(context: Context) {
    val appContext: Context = context.applicationContext
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Deletes the least recently modified cached images until the rest fit in [limit] bytes;
     * true when they fit.
     */
    fun isWithinBudget(limit: Long): Boolean {
        val files = File(appContext.cacheDir, "qinghuan-media/image").walkTopDown().filter { it.isFile }
            .sortedBy { it.lastModified() }.toMutableList()
        var total = files.sumOf { it.length() }
        while (total > limit && files.isNotEmpty()) {
            val oldest = files.removeAt(0)
            val size = oldest.length()
            if (oldest.delete()) total -= size
        }
        return total <= limit
    }
}
