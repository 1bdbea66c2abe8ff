/*
 * Frees cache space in one pass. It deletes temp files older than an hour and stale picked media,
 * and clears Glide's disk cache when storage is under pressure. It then asks a CacheSpaceGuard
 * whether usage fits a limit and trims the account cache to a budget, protecting the signed-in
 * user's owner hash. Free space is measured again after the Glide step, so the later limits
 * reflect what that clear freed. The guard's executor is shut down whether or not a step throws.
 */
package account.storage

import android.content.Context
import android.os.StatFs
import app.auth.AuthSessionStore
import app.glide.NamedThreadFactory
import app.glide.PickedMediaCleaner
import com.bumptech.glide.Glide
import com.bumptech.glide.c_2
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object CacheTrimmer {

    val cleanupRunning = AtomicBoolean(false)
    val executor = Executors.newSingleThreadExecutor(
        NamedThreadFactory(5),
    )

    /**
     * 清理缓存。
     * 临时文件存放在 cacheDir/qinghuan-media/tmp/ 下，删除超过 1 小时的残留。
     */
    fun cleanupCache(context: Context) {
        val tmpDir = File(context.cacheDir, "qinghuan-media/tmp")
        val cutoff = System.currentTimeMillis() - 60 * 60_000L // 1 小时

        var tmpCleaned = true
        if (tmpDir.exists()) {
            // Fresh files pass without deletion through the ||, and all() stops at the first
            // failed deletion. A null listing gives false, while a missing folder counts as
            // cleaned.
            tmpCleaned = tmpDir.listFiles()?.all { file ->
                file.lastModified() >= cutoff || file.deleteRecursively()
            } ?: false
        }

        val spaceGuard = CacheSpaceGuard(context)
        val guardExecutor = spaceGuard.executor
        try {
            val pickedCleaned = PickedMediaCleaner
                .deleteStalePickedMedia(context)
            val stats = StatFs(context.cacheDir.absolutePath)
            val available = stats.availableBytes
            val total = stats.totalBytes
            // Pressure means under 1 GiB free or under 5% free, so 2 GiB free of 64 GiB (3.1%)
            // still counts. A zero total also counts as pressure.
            val pressure = total <= 0L || available < 1024L * 1024L * 1024L ||
                available.toDouble() / total.toDouble() < 0.05
            val glideCleared = if (pressure) {
                runCatching { Glide.get(context).clearDiskCache() }.isSuccess
            } else {
                true
            }

            stats.restat(context.cacheDir.absolutePath)
            val availableAfterClear = stats.availableBytes
            val totalAfterClear = stats.totalBytes
            val constrained = totalAfterClear <= 0L || availableAfterClear < 1024L * 1024L * 1024L ||
                availableAfterClear.toDouble() / totalAfterClear.toDouble() < 0.05
            // After the restat, a device that is still tight halves the guard limit from 64 MiB to
            // 32 MiB; the account budget below likewise drops from 256 MiB to 128 MiB.
            val limit = if (constrained) 32L * 1024 * 1024 else 64L * 1024 * 1024
            val withinBudget = spaceGuard.isWithinBudget(limit)

            // No session, or a non-positive user id, leaves this null.
            val protectedOwnerHash = AuthSessionStore(context)
                .loadSession()
                ?.user
                ?.id
                ?.takeIf { it > 0 }
                ?.let { c_2.s(it) }
            val accountCacheManager = AccountCacheManager(context)
            val accountAvailable = stats.availableBytes
            val accountTotal = stats.totalBytes
            val accountConstrained = accountTotal <= 0L || accountAvailable < 1024L * 1024L * 1024L ||
                accountAvailable.toDouble() / accountTotal.toDouble() < 0.05
            val accountCache = accountCacheManager.trimToBudget(
                budgetBytes = if (accountConstrained) 128L * 1024 * 1024 else 256L * 1024 * 1024,
                protectedOwnerHash = protectedOwnerHash,
            )

            if (tmpCleaned && pickedCleaned && glideCleared && withinBudget) {
                accountCache.deletionSucceeded
            }
        } finally {
            guardExecutor.shutdown()
        }
    }
}
