/*
 * Gives settings code the signed-in user id and the teenager-mode record for a user, built on an
 * AuthSessionStore, an API client and a PendingTeenagerStore made from the application context.
 * Teenager-mode reads and clears run under PendingTeenagerStore.LOCK. The companion tracks in-flight
 * user ids under its own LOCK.
 */
package app.settings

import account.storage.KeystoreAesCipher
import android.content.Context
import app.auth.AuthSessionStore
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient

class AccountSessionManager(
    context: Context
) {
    private val appContext = context.applicationContext
    val sessionStore = AuthSessionStore(appContext)
    val apiClient = QinghuanApiClient(appContext)
    val teenagerModeStore = PendingTeenagerStore(appContext)

    /**
     * Null when there is no session or no user, and for ids of zero or below.
     */
    fun currentUserId(): Long? = sessionStore.loadSession()?.user
        ?.id
        ?.takeIf { it > 0L }

    fun clearTeenagerMode(userId: Long) {
        val store = teenagerModeStore
        synchronized(PendingTeenagerStore.LOCK) {
            val recordId = with(store) { userId.toIdString() }
            // Legacy entries are dropped only after the encrypted record is gone; a null record id
            // means nothing is touched.
            if (recordId != null && store.clearRecord(recordId)) {
                store.clearLegacy(userId)
            }
        }
    }

    // Reads the encrypted state; an empty record falls back to the legacy entry, a broken one is cleared.
    fun loadTeenagerMode(userId: Long): PendingTeenagerModeMutation? = synchronized(PendingTeenagerStore.LOCK) {
        val store = teenagerModeStore
        val recordId = with(store) { userId.toIdString() } ?: return@synchronized null
        // A stored value of the wrong type throws inside runCatching; that case counts as damage,
        // and the record is cleared.
        val stored = runCatching {
            Triple(
                store.pendingPrefsV2.getInt("schema_$recordId", 0),
                store.pendingPrefsV2.getString("payload_$recordId", null),
                store.pendingPrefsV2.getString("iv_$recordId", null)
            )
        }.getOrNull()
        if (stored == null) {
            store.clearRecord(recordId)
            return@synchronized null
        }
        val (schema, payload, iv) = stored
        // Example: schema 0 with no payload or IV falls back to the legacy entry, and schema 1
        // with both set is decrypted. Schema 0 with a leftover payload, or schema 1 without an IV,
        // reaches the last branch and is wiped.
        when {
            schema == 0 && payload == null && iv == null -> store.loadPending(userId)
            schema == 1 && !payload.isNullOrBlank() && !iv.isNullOrBlank() -> {
                val state = runCatching {
                    val associatedData = "qinghuan|teenager_mode|1|$recordId".toByteArray(Charsets.UTF_8)
                    store.parsePending(
                        KeystoreAesCipher.decrypt("teenager_mode", recordId, associatedData, payload, iv, 1280)
                    )
                }.getOrNull()
                if (state == null) {
                    store.clearRecord(recordId)
                }
                state
            }
            else -> {
                store.clearRecord(recordId)
                null
            }
        }
    }

    companion object {
        val LOCK = Any()

        val pendingIds: LinkedHashSet<Long> = LinkedHashSet()

        /**
         * Removes the id under LOCK and runs the callback only after the lock is released;
         * removing an absent id does nothing.
         */
        fun completeRequest(userId: Long, result: ApiResult<*>, callback: (ApiResult<*>) -> Unit) {
            synchronized(LOCK) {
                pendingIds.remove(userId)
            }
            callback(result)
        }
    }
}
