/*
 * Keeps one pending conversation-read request per owner and peer pair. Each request is stored
 * encrypted in a v2 preferences file as schema, payload and iv entries named from ChatIdentityKey
 * values, and a plain v1 file is read only for migration. savePending validates the request,
 * encodes it as JSON, encrypts it through KeystoreAesCipher with per-pair associated data and
 * commits the entries. loadPending moves a valid legacy entry into the encrypted file. The removal
 * methods commit and then re-check that nothing is left, and clearConversation wipes one owner's
 * entries before deleting that owner's cipher key.
 */
package app.chat

import android.content.Context
import android.content.SharedPreferences
import account.storage.KeystoreAesCipher
import org.json.JSONObject

class PendingConversationReadStore(context: Context) {
    /**
     * Current store, holding three entries per conversation named by schemaKey, payloadKey and
     * ivKey.
     */
    val encryptedPrefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        "qinghuan_pending_conversation_read_v2",
        Context.MODE_PRIVATE
    )
    /**
     * Older plain store, read only to migrate or delete entries.
     */
    val legacyPrefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        "qinghuan_pending_conversation_read_v1",
        Context.MODE_PRIVATE
    )

    /**
     * Both strings default to empty, so the contains check below is what tells a missing entry
     * from an empty one.
     */
    fun loadPending(key: ChatIdentityKey): PendingConversationRead? {
        val pending = PendingConversationRead(
            requestId = legacyPrefs.getString(key.suffixedKey("request"), "").orEmpty(),
            peerUserId = key.peerUserId,
            throughMessageId = legacyPrefs.getString(key.suffixedKey("through"), "").orEmpty()
        )
        if (!legacyPrefs.contains(key.suffixedKey("request")) ||
            !ConversationReadValidator.isValidPending(pending)
        ) {
            // A missing or invalid legacy entry is deleted and reported as absent.
            removeLegacy(key)
            return null
        }
        // The legacy entry is removed only after the encrypted save commits, so a failed save
        // leaves it for the next attempt. The nested CHAT_LOCK in savePending does not block,
        // because JVM monitors are reentrant.
        return if (savePending(key.ownerUserId, pending)) {
            removeLegacy(key)
            pending
        } else {
            null
        }
    }

    fun savePending(ownerUserId: Long, pending: PendingConversationRead): Boolean =
        synchronized(CHAT_LOCK) {
            // An invalid request, a rejected key or an encryption error returns false without
            // writing anything.
            if (!ConversationReadValidator.isValidPending(pending)) return@synchronized false
            val key = createKey(ownerUserId, pending.peerUserId) ?: return@synchronized false
            val encrypted = runCatching {
                KeystoreAesCipher.encrypt(
                    purpose = "conversation_read",
                    ownerHash = key.ownerHash,
                    aad = key.associatedData(),
                    clear = encodePending(pending).toByteArray(Charsets.UTF_8)
                )
            }.getOrElse { return@synchronized false }
            // syncConversationRead decrypts only entries with schema 1. commit writes
            // synchronously and returns whether the write succeeded.
            encryptedPrefs.edit()
                .putInt(key.schemaKey(), 1)
                .putString(key.payloadKey(), encrypted.payload)
                .putString(key.ivKey(), encrypted.initializationVector)
                .commit()
        }

    /**
     * A non-positive owner id returns false with nothing removed.
     */
    fun clearConversation(ownerUserId: Long): Boolean = synchronized(CHAT_LOCK) {
        if (ownerUserId <= 0L) return@synchronized false
        val ownerHash = com.bumptech.glide.c_2.s(ownerUserId)
        // Each prefix is followed by the owner's ownerHash value and an underscore, matching how
        // schemaKey, payloadKey and ivKey begin.
        val prefixes = CHAT_CIPHER_KEY_PREFIXES.map { "${it}${ownerHash}_" }
        val encryptedKeys = encryptedPrefs.all.keys.filter { chatKey ->
            prefixes.any { chatKey.startsWith(it) }
        }
        val encryptedCleared = if (encryptedKeys.isEmpty()) {
            true
        } else {
            // After the commit, the keys are re-read to confirm that none is left.
            encryptedPrefs.edit().apply { encryptedKeys.forEach { remove(it) } }.commit() &&
                encryptedPrefs.all.keys.none { chatKey -> prefixes.any { chatKey.startsWith(it) } }
        }

        // For example, owner 12 gives "12_", which matches "12_34_request" but not
        // "123_34_request".
        val legacyPrefix = "${ownerUserId}_"
        val legacyKeys = legacyPrefs.all.keys.filter { it.startsWith(legacyPrefix) }
        val legacyCleared = if (legacyKeys.isEmpty()) {
            true
        } else {
            legacyPrefs.edit().apply { legacyKeys.forEach { remove(it) } }.commit() &&
                legacyPrefs.all.keys.none { it.startsWith(legacyPrefix) }
        }

        // Both stores are cleared first, and the cipher key is deleted only if both report
        // success.
        encryptedCleared &&
            legacyCleared &&
            KeystoreAesCipher.deleteKey("conversation_read", ownerHash)
    }

    fun removeLegacy(key: ChatIdentityKey): Boolean {
        if (!legacyPrefs.edit()
                .remove(key.suffixedKey("request"))
                .remove(key.suffixedKey("through"))
                .commit()
        ) {
            return false
        }
        // Success means the commit went through and neither entry remains.
        return listOf("request", "through").none { suffix ->
            legacyPrefs.contains(key.suffixedKey(suffix))
        }
    }

    fun removeEncrypted(key: ChatIdentityKey): Boolean {
        if (!encryptedPrefs.edit()
                .remove(key.schemaKey())
                .remove(key.payloadKey())
                .remove(key.ivKey())
                .commit()
        ) {
            return false
        }
        return listOf(key.schemaKey(), key.payloadKey(), key.ivKey()).none { encryptedPrefs.contains(it) }
    }

    companion object {
        val CHAT_CIPHER_KEY_PREFIXES = listOf("schema_", "payload_", "iv_")
        /**
         * decodePending requires exactly this key set, so encodePending must write the same four
         * keys.
         */
        val CHAT_REQUIRED_PENDING_JSON_KEYS = setOf("version", "requestId", "peerUserId", "throughMessageId")
        val CHAT_LOCK = Any()

        /**
         * For example, owner 12 and peer "34" give "12_34_request".
         */
        fun ChatIdentityKey.suffixedKey(suffix: String): String = "${ownerUserId}_${peerUserId}_$suffix"
        fun ChatIdentityKey.schemaKey(): String = "schema_${ownerHash}_${peerHash}"
        fun ChatIdentityKey.payloadKey(): String = "payload_${ownerHash}_${peerHash}"
        fun ChatIdentityKey.ivKey(): String = "iv_${ownerHash}_$peerHash"

        fun createKey(ownerUserId: Long, peerUserId: String): ChatIdentityKey? {
            // The peer must also parse to a positive Long, so "0" or a number beyond Long range
            // gives null.
            if (ownerUserId <= 0L || !ConversationReadValidator.isValidUserId(peerUserId)) return null
            val peerValue = peerUserId.toLongOrNull()?.takeIf { it > 0L } ?: return null
            return ChatIdentityKey(
                ownerUserId = ownerUserId,
                ownerHash = com.bumptech.glide.c_2.s(ownerUserId),
                peerUserId = peerUserId,
                peerHash = com.bumptech.glide.c_2.s(peerValue)
            )
        }

        /**
         * Passed as aad to both encrypt and decrypt, so both sides must build these bytes from the
         * same owner and peer values.
         */
        fun ChatIdentityKey.associatedData(): ByteArray =
            "qinghuan|conversation_read|1|${ownerHash}|$peerHash"
                .toByteArray(Charsets.UTF_8)

        fun encodePending(pending: PendingConversationRead): String =
            JSONObject()
                .put("version", 1)
                .put("requestId", pending.requestId)
                .put("peerUserId", pending.peerUserId)
                .put("throughMessageId", pending.throughMessageId)
                .toString()

        fun decodePending(bytes: ByteArray): PendingConversationRead {
            // Empty or oversized input, an extra or missing key, another version number or an
            // invalid request all throw. syncConversationRead catches these and deletes the entry.
            require(bytes.size in 1..2048)
            val item = JSONObject(String(bytes, Charsets.UTF_8))
            require(item.keys().asSequence().toSet() == CHAT_REQUIRED_PENDING_JSON_KEYS)
            require(item.getInt("version") == 1)
            return PendingConversationRead(
                requestId = item.getString("requestId"),
                peerUserId = item.getString("peerUserId"),
                throughMessageId = item.getString("throughMessageId")
            ).also { require(ConversationReadValidator.isValidPending(it)) }
        }
    }
}
