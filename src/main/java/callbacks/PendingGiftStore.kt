/*
 * Stores at most one pending gift send per owner and recipient pair in SharedPreferences, keeping
 * its JSON form encrypted with KeystoreAesCipher. createRecord derives every key name for a record
 * and rejects non-positive owner ids and recipient ids that fail
 * ConsentConstants.recipientIdPattern. load reads an entry from the older plain-text preferences,
 * re-saves it through save, and only then deletes the plain fields. parsePendingGift checks
 * decrypted bytes against exactly the shape that toJson writes. save and clearForUser hold one
 * shared lock while they run.
 */
package callbacks

import android.content.Context
import android.content.SharedPreferences
import account.storage.KeystoreAesCipher
import com.bumptech.glide.c_2
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

internal class PendingGiftStore(context: Context) {
    /**
     * Encrypted store with three keys per record (schema marker, payload, IV), named from the
     * value c_2.s gives for the owner and from the recipient hash.
     */
    private val prefsV2 = context.applicationContext.getSharedPreferences(
        "qinghuan_pending_gift_send_v2",
        Context.MODE_PRIVATE
    )
    /**
     * Legacy store with one plain key per field, named from the raw owner id and recipient id.
     */
    private val prefsV1 = context.applicationContext.getSharedPreferences(
        "qinghuan_pending_gift_send_v1",
        Context.MODE_PRIVATE
    )

    // Moves a legacy plain-text pending gift into the encrypted store and drops the legacy entry.
    fun load(record: GiftRecord): PendingGiftSend? {
        // Missing fields read back as 0 or an empty string, so the contains check below is what
        // tells a stored value from an absent one.
        val pending = PendingGiftSend(
            quantity = prefsV1.getInt(record.fieldKey("quantity"), 0),
            requestId = prefsV1.getString(record.fieldKey("request"), "").orEmpty(),
            giftId = prefsV1.getString(record.fieldKey("gift"), "").orEmpty(),
            recipientId = record.recipientId
        )
        val complete = pendingFields.all { prefsV1.contains(record.fieldKey(it)) }
        // Incomplete or invalid legacy entries are deleted right away, so they are not migrated on
        // a later call.
        if (!complete || !ConsentConstants.isValidPendingGift(pending)) {
            clearV1(record)
            return null
        }
        // If the encrypted write fails, the legacy fields stay in place so a later load can try
        // again.
        if (!save(record.ownerUserId, pending)) return null
        clearV1(record)
        return pending
    }

    fun save(ownerUserId: Long, pending: PendingGiftSend): Boolean {
        synchronized(LOCK) {
            if (!ConsentConstants.isValidPendingGift(pending)) return false
            val record = createRecord(ownerUserId, pending.recipientId) ?: return false
            val plaintext = pending.toJson().toByteArray(StandardCharsets.UTF_8)
            // Uses the same 1..2048 byte bound that parsePendingGift enforces, so any payload
            // saved here can be parsed back.
            if (plaintext.size !in 1..MAX_PENDING_PLAINTEXT_BYTES) return false
            // Encrypts under the "gift_send" alias for this owner value and passes aad() built
            // from the owner and recipient values; any exception becomes a false return.
            val encrypted = runCatching {
                KeystoreAesCipher.encrypt(
                    "gift_send",
                    record.ownerHash,
                    record.aad(),
                    plaintext
                )
            }.getOrNull() ?: return false
            // commit is synchronous, so the returned Boolean reports whether the single edit
            // holding all three keys was written.
            return prefsV2.edit()
                .putInt(record.schemaKey(), 1)
                .putString(record.payloadKey(), encrypted.payload)
                .putString(record.ivKey(), encrypted.initializationVector)
                .commit()
        }
    }

    fun clearForUser(ownerUserId: Long): Boolean {
        synchronized(LOCK) {
            if (ownerUserId <= 0L) return false
            val ownerHash = c_2.s(ownerUserId)
            // Prefixes such as "payload_<owner>_" match this owner's records for every recipient,
            // so one pass clears them all.
            val allKeys = keyPrefixes.map { prefix -> prefix + ownerHash + "_" }
            val cleared = clearMatchingKeys(prefsV2, allKeys)
            // The trailing underscore keeps prefixes from overlapping: owner 42 matches
            // "42_r1_gift" but not "420_r1_gift".
            val legacyPrefix = "${ownerUserId}_"
            val clearedLegacy = clearMatchingKeys(prefsV1, listOf(legacyPrefix))
            // Because && short-circuits, the Keystore key is deleted only after both preference
            // stores report cleared.
            return cleared && clearedLegacy && KeystoreAesCipher.deleteKey("gift_send", ownerHash)
        }
    }

    private fun clearV1(record: GiftRecord): Boolean {
        val keys = pendingFields.map { record.fieldKey(it) }
        val editor = prefsV1.edit()
        keys.forEach(editor::remove)
        if (!editor.commit()) return false
        // Re-reads after the commit and succeeds only if no field key remains.
        return keys.none(prefsV1::contains)
    }

    fun clearV2(record: GiftRecord): Boolean {
        val target = listOf(record.schemaKey(), record.payloadKey(), record.ivKey())
        val editor = prefsV2.edit()
        editor.remove(record.schemaKey())
        editor.remove(record.payloadKey())
        editor.remove(record.ivKey())
        if (!editor.commit()) return false
        return target.none(prefsV2::contains)
    }

    companion object {
        fun createRecord(ownerUserId: Long, recipientId: String): GiftRecord? {
            // Returns null for an owner id of 0 or less, or for a recipient id that does not match
            // the pattern.
            if (ownerUserId <= 0L || !ConsentConstants.recipientIdPattern.matches(recipientId)) return null
            val ownerHash = c_2.s(ownerUserId)
            return GiftRecord(
                ownerUserId = ownerUserId,
                ownerHash = ownerHash,
                recipientId = recipientId,
                recipientHash = MessageDigest.getInstance("SHA-256")
                    .digest("qinghuan-gift-recipient-v1:$recipientId".toByteArray(StandardCharsets.UTF_8))
                    .joinToString("") { "%02x".format(it) }
            )
        }

        fun parsePendingGift(plaintext: ByteArray): PendingGiftSend {
            // Any failed require throws IllegalArgumentException; malformed JSON or a wrong field
            // type throws JSONException from JSONObject.
            require(plaintext.size in 1..MAX_PENDING_PLAINTEXT_BYTES)
            val value = JSONObject(String(plaintext, StandardCharsets.UTF_8))
            // The key set must equal the five names exactly, so an extra or a missing field is
            // rejected.
            require(value.keys().asSequence().toSet() == payloadKeys)
            require(value.getInt("version") == 1)
            return PendingGiftSend(
                quantity = value.getInt("quantity"),
                requestId = value.getString("requestId"),
                giftId = value.getString("giftId"),
                recipientId = value.getString("recipientId")
            ).also { require(ConsentConstants.isValidPendingGift(it)) }
        }

        private fun PendingGiftSend.toJson(): String = JSONObject()
            .put("version", 1)
            .put("requestId", requestId)
            .put("giftId", giftId)
            .put("quantity", quantity)
            .put("recipientId", recipientId)
            .toString()

        /**
         * Legacy key layout, for example owner 42, recipient "r1" and field "gift" give
         * "42_r1_gift".
         */
        private fun GiftRecord.fieldKey(field: String): String = "${ownerUserId.toString()}_${recipientId}_$field"
        private fun GiftRecord.schemaKey(): String = "schema_${ownerHash}_$recipientHash"
        private fun GiftRecord.payloadKey(): String = "payload_${ownerHash}_$recipientHash"
        private fun GiftRecord.ivKey(): String = "iv_${ownerHash}_$recipientHash"

        private fun GiftRecord.aad(): ByteArray =
            "qinghuan|gift_send|1|$ownerHash|$recipientHash".toByteArray(StandardCharsets.UTF_8)

        private fun clearMatchingKeys(
            preferences: SharedPreferences,
            markers: List<String>
        ): Boolean {
            // Takes a snapshot of all keys and keeps those that start with any of the prefixes.
            val keys = preferences.all.keys.filter { key -> markers.any { key.startsWith(it) } }
            if (keys.isEmpty()) return true
            val editor = preferences.edit()
            keys.forEach(editor::remove)
            // True only if the commit succeeded and a fresh read finds no key with a matching
            // prefix.
            return editor.commit() && preferences.all.keys.none { key -> markers.any { key.startsWith(it) } }
        }

        private const val MAX_PENDING_PLAINTEXT_BYTES = 2048
        private val payloadKeys = setOf("version", "requestId", "giftId", "quantity", "recipientId")
        private val pendingFields = listOf("request", "gift", "quantity")
        private val keyPrefixes = listOf("schema_", "payload_", "iv_")
        private val LOCK = Any()
    }
}
