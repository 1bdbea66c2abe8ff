package cleanup

import android.content.Context
import app.call2.RealtimeSyncLifecycle

/**
 * Process state tied to the signed-in account that must not outlive it: the realtime call sync
 * state (owner session, pending queries, cooldown) is reset when the account goes or changes.
 */
object SessionCleanup {
    /** After a sign-out of userId. */
    fun cleanup(context: Context, userId: Long?) {
        RealtimeSyncLifecycle.resetState(clearSession = true, clearCooldown = true)
    }

    /** After a session was saved for userId; only an account switch resets anything. */
    fun cleanupOther(context: Context, previousUserId: Long?, userId: Long) {
        if (previousUserId != null && previousUserId != userId) cleanup(context, previousUserId)
    }

    /** After the local data of a deleted account was purged. */
    fun clear(context: Context, userId: Long) = cleanup(context, userId)
}
