/*
 * Keeps at most one pending withdrawal request for each positive user id in private shared
 * preferences, encrypted through KeystoreAesCipher with an owner hash and associated data bound to
 * that user's scope key. savePending encodes the request as JSON, encrypts it, writes schema,
 * payload and IV, then reloads the entry to confirm it. loadState walks that path in reverse and
 * reports NONE, INVALID or the decoded entry. clearPending and isPendingRequest remove the three
 * keys, and only clearPending also deletes the cipher key. All writers share one companion lock,
 * so a check-then-write in savePending cannot interleave with another locked call.
 */
package app.callback3

import account.storage.KeystoreAesCipher
import android.content.Context
import com.bumptech.glide.c_2
import org.json.JSONObject

internal class PendingWithdrawalStore(context: Context) {
    /**
     * Uses the application context so the store does not keep an activity alive.
     */
    private val prefs = context.applicationContext.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A missing scope, any read exception, a wrong schema, a blank part or a decrypt or decode
     * failure all yield INVALID. For example, schema 1 with a payload but no IV is INVALID.
     */
    fun loadState(userId: Long): WithdrawalState {
        val scopeKey = keyFor(userId) ?: return EntryMode.INVALID
        // getInt throws if the key holds a value of another type, so that case counts as invalid
        // instead of crashing.
        val schema = runCatching { prefs.getInt("schema_$scopeKey", 0) }.getOrElse {
            return EntryMode.INVALID
        }
        val payload = runCatching { prefs.getString("payload_$scopeKey", null) }.getOrElse {
            return EntryMode.INVALID
        }
        val iv = runCatching { prefs.getString("iv_$scopeKey", null) }.getOrElse {
            return EntryMode.INVALID
        }
        // Only the absence of all three keys, with the schema read as its default 0, reports an
        // empty slot. A partly written entry is invalid.
        if (schema == 0 && payload == null && iv == null) return EntryMode.NONE
        if (schema != 1 || payload.isNullOrBlank() || iv.isNullOrBlank()) {
            return EntryMode.INVALID
        }

        return runCatching {
            // The purpose, owner hash and associated data mirror those in savePending.
            // getOrDefault turns any exception from decrypt or decodeRequest into INVALID.
            val plaintext = KeystoreAesCipher.decrypt(
                purpose = "withdrawal",
                ownerHash = scopeKey,
                aad = "qinghuan|withdrawal|1|$scopeKey".encodeToByteArray(),
                payload = payload,
                initializationVector = iv,
                maximumRawSize = 1280,
            )
            PendingWithdrawalState.Entry(decodeRequest(plaintext))
        }.getOrDefault(EntryMode.INVALID)
    }

    fun savePending(
        userId: Long,
        request: PendingWithdrawalRequest,
    ): Boolean = synchronized(lock) {
        if (!request.isValid()) return false

        val scopeKey = keyFor(userId) ?: return false
        // Only an empty slot may take a new request.
        if (loadState(userId) != EntryMode.NONE) return false
        val plaintext = runCatching {
            encodeRequest(request)
        }.getOrElse { return false }
        // The cap matches the one decodeRequest enforces, so any saved request can also be read
        // back.
        if (plaintext.isEmpty() || plaintext.size > MAX_PAYLOAD_BYTES) return false

        val envelope = runCatching {
            KeystoreAesCipher.encrypt(
                purpose = "withdrawal",
                ownerHash = scopeKey,
                aad = "qinghuan|withdrawal|1|$scopeKey".encodeToByteArray(),
                clear = plaintext,
            )
        }.getOrElse { return false }
        // commit writes synchronously and returns whether the write succeeded, and the result
        // depends on that.
        val stored = prefs.edit()
            .putInt("schema_$scopeKey", SCHEMA_VERSION)
            .putString("payload_$scopeKey", envelope.payload)
            .putString("iv_$scopeKey", envelope.initializationVector)
            .commit()
        // Success also needs the reloaded entry to decrypt and decode to a request equal, field by
        // field, to the one given.
        return stored && loadState(userId) == PendingWithdrawalState.Entry(request)
    }

    /**
     * Because of &&, the cipher key is deleted only after the preference keys are removed.
     */
    fun clearPending(userId: Long): Boolean = synchronized(lock) {
        val scopeKey = keyFor(userId) ?: return false
        removeKeys(scopeKey) && KeystoreAesCipher.deleteKey(
            "withdrawal",
            scopeKey,
        )
    }

    /**
     * Removes the stored entry when it holds the request with [requestId];
     * returns true only if the slot is empty afterwards.
     */
    fun isPendingRequest(userId: Long, requestId: String): Boolean = synchronized(lock) {
        // An empty or invalid slot returns false without touching storage. A slot holding a
        // different request id is also left unchanged. The cipher key is kept, unlike in
        // clearPending.
        val pending = loadState(userId) as? PendingWithdrawalState.Entry
            ?: return false
        if (pending.request.requestId != requestId) return false
        val scopeKey = keyFor(userId) ?: return false
        removeKeys(scopeKey) && loadState(userId) == EntryMode.NONE
    }

    /**
     * Removes all three keys in one commit, then checks that none remains; a failure of either
     * gives false.
     */
    private fun removeKeys(scopeKey: String): Boolean {
        val keys = listOf(
            "schema_$scopeKey",
            "payload_$scopeKey",
            "iv_$scopeKey",
        )
        val editor = prefs.edit()
        keys.forEach(editor::remove)
        return editor.commit() && keys.none(prefs::contains)
    }

    companion object {
        const val PREFS_NAME = "qinghuan_pending_withdrawal_v1"
        const val SCHEMA_VERSION = 1
        const val MAX_PAYLOAD_BYTES = 1024
        /**
         * Shared by every store instance, so stores built from different contexts still serialize
         * their writes.
         */
        val lock = Any()

        // Non-positive ids have no storage scope.
        fun keyFor(userId: Long): String? =
            userId.takeIf { it > 0L }?.let { c_2.s(it) }

        /**
         * Writes exactly the keys in REQUIRED_KEYS, which decodeRequest checks as an exact set.
         * The mode is stored by its storageValue.
         */
        fun encodeRequest(request: PendingWithdrawalRequest): ByteArray =
            JSONObject().apply {
                put("version", SCHEMA_VERSION)
                put("requestId", request.requestId)
                put("optionId", request.optionId)
                put("mode", request.mode.storageValue)
                put("payloadIdentity", request.payloadIdentity)
            }.toString().encodeToByteArray()

        fun decodeRequest(plaintext: ByteArray): PendingWithdrawalRequest {
            require(plaintext.isNotEmpty() && plaintext.size <= MAX_PAYLOAD_BYTES)
            val json = JSONObject(plaintext.decodeToString())
            // Rejects both missing and extra keys.
            require(json.keys().asSequence().toSet() == REQUIRED_KEYS)
            require(json.getInt("version") == SCHEMA_VERSION)
            val requestId = json.getString("requestId")
            val optionId = json.getString("optionId")
            val modeValue = json.getString("mode")
            // Maps the stored string back to the enum entry with the same storageValue. An unknown
            // value throws here, and loadState reports that as INVALID.
            val mode = requireNotNull(
                ResultCallback2.values().firstOrNull { it.storageValue == modeValue }
            )
            return PendingWithdrawalRequest(
                requestId = requestId,
                optionId = optionId,
                payloadIdentity = json.getString("payloadIdentity"),
                mode = mode,
            ).also { require(it.isValid()) }
        }

        val REQUIRED_KEYS = setOf(
            "version",
            "requestId",
            "optionId",
            "mode",
            "payloadIdentity",
        )
    }
}
