package callbacks

import android.content.Context
import account.storage.KeystoreAesCipher
import app.auth.AuthSessionStore
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient
import java.nio.charset.StandardCharsets

/**
 * The gift store's data: the signed-in user, the api client and the unconfirmed gift send kept per
 * sender and recipient in PendingGiftStore (v2 prefs, encrypted). A send holds its
 * "sender:recipient" key in inFlightKeys until a local refusal (completeSend) or the server's answer
 * (GiftSendCompletion, through GiftSendCoordinator.complete) releases it.
 */
class GiftRepository(context: Context) {
    private val appContext = context.applicationContext
    val apiClient = QinghuanApiClient(appContext)
    internal val pendingStore = PendingGiftStore(appContext)
    private val sessionStore = AuthSessionStore(appContext)

    init {
        pendingPrefs = appContext.getSharedPreferences("qinghuan_pending_gift_send_v2", Context.MODE_PRIVATE)
    }

    fun currentUserId(): Long? = sessionStore.loadSession()?.user?.id?.takeIf { it > 0L }

    /** The unconfirmed send from userId to recipientId, migrating a v1 record first. */
    fun findPending(userId: Long, recipientId: String): PendingGiftSend? {
        val record = PendingGiftStore.createRecord(userId, recipientId) ?: return null
        pendingStore.load(record)?.let { return it }
        return readV2(userId, recipientId)
    }

    /** The signed-in user's unconfirmed send to recipientId. */
    fun pendingFor(recipientId: String): PendingGiftSend? {
        val userId = currentUserId() ?: return null
        return findPending(userId, recipientId.trim())
    }

    /** The gift to preselect for a recipient: the one whose send is still unconfirmed. */
    fun findPreference(recipientId: String): PendingGiftSend? = pendingFor(recipientId)

    companion object {
        @JvmField
        val lock = Any()

        @JvmField
        val inFlightKeys = mutableSetOf<String>()

        private var pendingPrefs: android.content.SharedPreferences? = null

        /** A send refused before it reached the server: releases key and delivers result; the unconfirmed record stays. */
        @JvmStatic
        fun completeSend(key: String, result: ApiResult<*>, callback: (ApiResult<*>) -> Unit) {
            synchronized(lock) { inFlightKeys.remove(key) }
            callback(result)
        }

        private fun readV2(userId: Long, recipientId: String): PendingGiftSend? {
            val record = PendingGiftStore.createRecord(userId, recipientId) ?: return null
            val prefs = pendingPrefs ?: return null
            val ownerHash = record.ownerHash
            val recipientHash = record.recipientHash
            if (prefs.getInt("schema_${ownerHash}_$recipientHash", 0) != 1) return null
            val payload = prefs.getString("payload_${ownerHash}_$recipientHash", null) ?: return null
            val iv = prefs.getString("iv_${ownerHash}_$recipientHash", null) ?: return null
            return runCatching {
                val clear = KeystoreAesCipher.decrypt(
                    "gift_send",
                    ownerHash,
                    "qinghuan|gift_send|1|$ownerHash|$recipientHash".toByteArray(StandardCharsets.UTF_8),
                    payload,
                    iv,
                    2048 + 16,
                )
                PendingGiftStore.parsePendingGift(clear)
            }.getOrNull()
        }
    }
}
