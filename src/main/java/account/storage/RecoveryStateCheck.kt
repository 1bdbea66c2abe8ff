/*
 * Clears a user's stored realtime call under the recovery store's lock. It returns true only if
 * the recovery preferences file scoped to the owner hash is then empty.
 */
package account.storage

import android.content.Context
import app.call2.CallRecoveryStore

internal class RecoveryStateCheck(
    private val environment: StorageReset,
    private val userId: Long,
    private val ownerHash: String,
) : () -> Boolean {
    override fun invoke(): Boolean {
        val context = environment.context
        val store = CallRecoveryStore(context)
        val clearedStoredCall = synchronized(CallRecoveryStore.LOCK) {
            // Non-positive ids short-circuit to false without calling the store.
            userId > 0L && store.clearStoredCall(userId)
        }
        val keysCleared = if (clearedStoredCall) {
            // A preferences file that was never written reads as an empty map, so it counts as
            // cleared.
            environment.context
                .getSharedPreferences("qinghuan_realtime_call_recovery_v1_$ownerHash", Context.MODE_PRIVATE)
                .all
                .isEmpty()
        } else {
            false
        }
        return keysCleared
    }
}
