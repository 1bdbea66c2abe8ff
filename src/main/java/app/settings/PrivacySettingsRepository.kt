/*
 * Reads and clears one user's locally saved pending privacy setting, and tracks ids of requests
 * still in flight. Entries are keyed by the encoded user id. When all three encrypted fields are
 * absent, the older store is read instead. Schema 1 with a payload and IV is decrypted with
 * associated data that includes the key. Every access to the stores is serialized on
 * PendingPrivacyStore.lock.
 */
package app.settings

import android.content.Context
import app.auth.AuthSessionStore
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient
import account.storage.KeystoreAesCipher

class PrivacySettingsRepository(context: Context) {
    private val applicationContext = context.applicationContext
    private val secureStore = AuthSessionStore(this.applicationContext)
    val apiClient = QinghuanApiClient(this.applicationContext)
    private val localStore = PendingPrivacyStore(this.applicationContext)

    /**
     * Returns null when there is no session, no user, or the id is zero or negative.
     */
    fun currentUserId(): Long? = secureStore.loadSession()?.user?.id?.takeIf { it > 0L }

    // Entries that cannot be read or decrypted are removed.
    fun loadPrivacySetting(userId: Long): PendingPrivacySetting? {
        val store = localStore
        synchronized(PendingPrivacyStore.lock) {
            val key = PendingPrivacyStore.encodeId(userId) ?: return null
            val stored = runCatching {
                Triple(
                    store.prefsV2.getInt("schema_$key", 0),
                    store.prefsV2.getString("payload_$key", null),
                    store.prefsV2.getString("iv_$key", null),
                )
            }.getOrElse {
                store.clearEncryptedEntries(key)
                return null
            }
            val (schema, payload, iv) = stored
            // All three fields absent means nothing encrypted exists for this user, so the older
            // plain store decides the result.
            if (schema == 0 && payload == null && iv == null) {
                return store.loadPendingPrivacy(userId)
            }
            if (schema == 1 && !payload.isNullOrBlank() && !iv.isNullOrBlank()) {
                val setting = runCatching {
                    val aad = ("qinghuan|privacy_setting|1|" + key).toByteArray(Charsets.UTF_8)
                    PendingPrivacyStore.parsePendingPrivacy(
                        KeystoreAesCipher.decrypt("privacy_setting", key, aad, payload, iv, 1280),
                    )
                }.getOrNull()
                if (setting != null) {
                    return setting
                }
                store.clearEncryptedEntries(key)
                return null
            }
            // Schema 1 with a blank payload or IV, or any other schema value, is treated the same
            // as unreadable data.
            store.clearEncryptedEntries(key)
            return null
        }
    }

    fun clearPrivacySetting(userId: Long) {
        val store = localStore
        synchronized(PendingPrivacyStore.lock) {
            val key = PendingPrivacyStore.encodeId(userId)
            // The legacy entries are cleared only when an entry was actually removed.
            if (key != null && store.clearEncryptedEntries(key)) {
                store.clearLegacyEntries(userId)
            }
        }
    }

    companion object {
        val lock = Any()
        val pendingRequests = mutableSetOf<Long>()

        /**
         * The id is removed under the lock, and the callback then runs after the lock is released.
         */
        fun finishRequest(requestId: Long, result: ApiResult<*>, callback: (ApiResult<*>) -> Unit) {
            synchronized(lock) {
                pendingRequests.remove(requestId)
            }
            callback(result)
        }
    }
}
