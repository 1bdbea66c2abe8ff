/*
 * Reads and discards a user's pending session revoke. It tries the encrypted entries of
 * PendingRevokeStore first and falls back to that store's legacy loader only when none exist.
 * Reads and discards hold PendingRevokeStore.LOCK. The companion tracks users with a revoke in
 * flight under its own lock.
 */
package app.settings

import android.content.Context
import account.storage.KeystoreAesCipher
import app.auth.AuthSessionStore
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient

internal class SessionRevokeManager(context: Context) {
    private val sessionStore = AuthSessionStore(context.applicationContext)
    val apiClient = QinghuanApiClient(context.applicationContext)
    val pendingStore = PendingRevokeStore(context.applicationContext)

    /**
     * A missing session or user, or an ID of zero or below, gives null.
     */
    fun currentUserId(): Long? = sessionStore.loadSession()?.user?.id?.takeIf { it > 0L }

    fun loadPendingRevoke(userId: Long): PendingSessionRevoke? = synchronized(PendingRevokeStore.LOCK) {
        val id = with(pendingStore) { userId.toPositiveIdString() } ?: return null
        // A stored value of the wrong type makes a getter throw; that is caught, and the encrypted
        // entries are cleared.
        val encrypted = runCatching {
            Triple(
                pendingStore.preferences.getInt("schema_$id", 0),
                pendingStore.preferences.getString("payload_$id", null),
                pendingStore.preferences.getString("iv_$id", null)
            )
        }.getOrNull()
        if (encrypted == null) {
            pendingStore.clearEncrypted(id)
            return null
        }
        val (schema, payload, iv) = encrypted
        // No encrypted entry yet: fall back to the legacy store.
        if (schema == 0 && payload == null && iv == null) {
            return pendingStore.loadPending(userId)
        }
        // Schema 1 with a non-blank payload and IV is the only shape that is decrypted; partial
        // entries or other schemas are dropped.
        if (schema != 1 || payload.isNullOrBlank() || iv.isNullOrBlank()) {
            pendingStore.clearEncrypted(id)
            return null
        }
        // A failed decrypt, or a payload that parsePending rejects, clears the entries, so a
        // corrupt record is removed and null is returned.
        val pending = runCatching {
            val aad = "qinghuan|session_revoke|1|$id".toByteArray(Charsets.UTF_8)
            PendingRevokeStore.parsePending(KeystoreAesCipher.decrypt("session_revoke", id, aad, payload, iv, 2304))
        }.getOrNull()
        if (pending == null) pendingStore.clearEncrypted(id)
        return pending
    }

    fun discardPending(userId: Long) {
        synchronized(PendingRevokeStore.LOCK) {
            with(pendingStore) { userId.toPositiveIdString() }?.let { id ->
                if (pendingStore.clearEncrypted(id)) {
                    pendingStore.removePendingEntries(userId)
                }
            }
        }
    }

    companion object {
        /**
         * Guarded by lock; finishRevoke removes the user before onFinish runs.
         */
        val activeRevokeIds = mutableSetOf<Long>()
        val lock = Any()

        fun finishRevoke(userId: Long, result: ApiResult<*>, onFinish: AccountSecurityCallback2) {
            synchronized(lock) { activeRevokeIds.remove(userId) }
            onFinish.invoke(result)
        }
    }
}
