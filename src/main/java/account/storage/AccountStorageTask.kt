/*
 * Runs one account cleanup step chosen by kind and reports whether it fully succeeded. Kind 0
 * clears the user's pending realtime call data under the store's lock, then confirms nothing
 * remains, including the keystore key. Any other kind deletes the user's profile directory and
 * removes the user's avatar-review URL preference. It also drops the in-memory avatar cache if
 * that cache pointed inside the deleted directory.
 */
package account.storage

import android.content.Context
import app.call2.PendingRealtimeCallRecordState
import app.call2.PendingRealtimeCallStore
import app.util2.AppUtils
import java.io.File

internal class AccountStorageTask(
    private val environment: StorageReset,
    private val userId: Long,
    private val kind: Int,
) : () -> Boolean {
    override fun invoke(): Boolean = when (kind) {
        0 -> run {
            val context = environment.context
            val store = PendingRealtimeCallStore(context)
            // The three steps short-circuit in order, so a failed clear skips the later ones and
            // yields false.
            val ownerRecordCleared = synchronized(PendingRealtimeCallStore.LOCK) {
                // clearAccount also reports true for a user with nothing stored.
                store.records.clearAccount(userId) &&
                    store.clearOwner(userId) &&
                    store.readRecordState(userId) == PendingRealtimeCallRecordState.None
            }
            // These checks run only after the owner record cleared, and the keystore check takes
            // the lock again on its own.
            val pendingRecordCleared = ownerRecordCleared &&
                store.currentPendingRecord(userId) == null &&
                !synchronized(PendingRealtimeCallStore.LOCK) { store.records.keystoreKeyExists(userId) }
            pendingRecordCleared
        }
        else -> run {
            val context = environment.context
            // Non-positive ids never touch storage and report failure.
            if (userId > 0L) {
                val directory = File(context.filesDir, "profile/$userId")
                val directoryDeleted = !directory.exists() || directory.deleteRecursively()
                // The preference edit is applied asynchronously and does not affect the returned
                // value.
                context.applicationContext
                    .getSharedPreferences("profile_avatar_review_v1", Context.MODE_PRIVATE)
                    .edit()
                    .remove("${userId}_url")
                    .apply()
                // The trailing separator keeps profile/12 from matching a cached path under
                // profile/123.
                if (directoryDeleted && AppUtils.cachedAvatarPath.contains(directory.absolutePath + File.separator)) {
                    AppUtils.cachedAvatar = null
                    AppUtils.cachedAvatarModified = Long.MIN_VALUE
                    AppUtils.cachedAvatarPath = ""
                }
                // Existence is checked again, so a directory still present after deletion counts
                // as failure.
                directoryDeleted && !directory.exists()
            } else {
                false
            }
        }
    }
}
