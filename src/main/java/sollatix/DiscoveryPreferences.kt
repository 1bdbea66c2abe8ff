/*
 * Keeps each signed-in user's recent discovery queries encrypted in a private preferences file,
 * under three keys per owner hash: schema, payload and IV. currentOwner derives the hash from a
 * positive session user id. loadState reads and decrypts an entry, strictly parses it, and wipes
 * the owner's keys when any part is unreadable or unexpected. saveState sanitizes the list, writes
 * it as versioned JSON, encrypts it and commits it. Public calls hold the companion LOCK, so a
 * read-modify-write in addRecentQuery does not interleave with other instances in the process.
 */
package sollatix

import account.storage.KeystoreAesCipher
import android.content.Context
import app.auth.AuthSessionStore
import com.bumptech.glide.c_2
import lists.ListUtils
import org.json.JSONArray
import org.json.JSONObject

internal class DiscoveryPreferences(context: Context) {
    private val sessionStore = AuthSessionStore(context.applicationContext)
    private val preferences = context.applicationContext.getSharedPreferences(
        "qinghuan_discovery_preferences_v2",
        Context.MODE_PRIVATE,
    )

    init {
        // The legacy file is only opened; its contents are not read here.
        context.applicationContext.getSharedPreferences("qinghuan_discovery_preferences_v1", Context.MODE_PRIVATE)
    }

    /**
     * Returns an empty state when nobody with a positive user id is signed in.
     */
    fun currentState(): DiscoveryPreferenceState = synchronized(LOCK) {
        currentOwner()?.let(::loadState) ?: DiscoveryPreferenceState()
    }

    /**
     * Returns false with no owner; otherwise returns the result of saveState's commit for the
     * merged list.
     */
    fun addRecentQuery(value: String): Boolean = synchronized(LOCK) {
        val owner = currentOwner() ?: return false
        val current = loadState(owner)
        saveState(
            owner,
            DiscoveryPreferenceState(
                ListUtils.mergeRecent(
                    value,
                    current.recentQueries,
                ),
            ),
        )
    }

    /** Drops the signed-in owner's recent queries; with no owner nothing is cleared and false is returned. */
    fun clearRecentQueries(): Boolean = synchronized(LOCK) { currentOwner()?.let { clearOwnerState(it.ownerHash) } ?: false }

    /**
     * Returns null for a missing session, missing user or id of 0 or below, and when c_2.s yields
     * null.
     */
    private fun currentOwner(): OwnerIdentity? =
        sessionStore.loadSession()
            ?.user
            ?.id
            ?.takeIf { it > 0 }
            ?.let { c_2.s(it) }
            ?.let(::OwnerIdentity)

    private fun loadState(owner: OwnerIdentity): DiscoveryPreferenceState {
        // The reads are wrapped because SharedPreferences throws ClassCastException when a key
        // holds a value of another type; such a failure wipes the owner's entry.
        val loaded = runCatching {
            Triple(
                preferences.getInt(SCHEMA_KEY_PREFIX + owner.ownerHash, 0),
                preferences.getString(PAYLOAD_KEY_PREFIX + owner.ownerHash, null),
                preferences.getString(IV_KEY_PREFIX + owner.ownerHash, null),
            )
        }
        // Three outcomes are possible. No keys at all gives an empty state and clears nothing.
        // Schema 1 with both strings non-blank is decrypted. Anything else, such as schema 1
        // without an IV, clears the entry.
        return loaded.fold(
            onSuccess = { (schema, payload, initializationVector) ->
                when {
                    schema == 0 && payload == null && initializationVector == null -> DiscoveryPreferenceState()
                    schema == CIPHER_SCHEMA &&
                        !payload.isNullOrBlank() &&
                        !initializationVector.isNullOrBlank() -> {
                        // Uses the same purpose, owner hash and aad as saveState. A decrypt or
                        // parse exception wipes the entry and yields an empty state.
                        runCatching {
                            parseState(
                                KeystoreAesCipher.decrypt(
                                    purpose = "discovery_preferences",
                                    ownerHash = owner.ownerHash,
                                    aad = "qinghuan-discovery-preferences-v1:${owner.ownerHash}"
                                        .toByteArray(Charsets.UTF_8),
                                    payload = payload,
                                    initializationVector = initializationVector,
                                    maximumRawSize = 4112,
                                ),
                            )
                        }.getOrElse { clearOwnerState(owner.ownerHash); DiscoveryPreferenceState() }
                    }
                    else -> { clearOwnerState(owner.ownerHash); DiscoveryPreferenceState() }
                }
            },
            onFailure = {
                clearOwnerState(owner.ownerHash)
                DiscoveryPreferenceState()
            },
        )
    }

    /**
     * Each require throws, and loadState catches it. Bytes must number 1 to 4096, version must
     * equal CURRENT_VERSION, and the only keys allowed are version and recentQueries. Every
     * element must be a String, so [1] or [null] fails. The list must already equal its sanitized
     * form.
     */
    private fun parseState(bytes: ByteArray): DiscoveryPreferenceState {
        require(bytes.isNotEmpty())
        require(bytes.size < 4097)
        val json = JSONObject(bytes.toString(Charsets.UTF_8))
        require(json.optInt("version") == CURRENT_VERSION)
        // Rejects any extra or missing key, even when version and recentQueries are valid.
        require(json.keys().asSequence().toSet() == setOf("version", "recentQueries"))
        val array = json.getJSONArray("recentQueries")
        val parsed = (0 until array.length()).map { index -> array.get(index) as? String }
        require(parsed.all { it != null })
        parsed.filterNotNull()
            .let { values -> require(values == ListUtils.sanitize(values)) }
        return DiscoveryPreferenceState(parsed.filterNotNull())
    }

    private fun saveState(
        owner: OwnerIdentity,
        state: DiscoveryPreferenceState,
    ): Boolean {
        // Sanitized before writing because parseState rejects any list that differs from
        // ListUtils.sanitize of itself.
        val recentQueries = ListUtils.sanitize(state.recentQueries)
        // If encryption throws, the call returns false and the old entry stays in place.
        val encrypted = runCatching {
            KeystoreAesCipher.encrypt(
                purpose = "discovery_preferences",
                ownerHash = owner.ownerHash,
                aad = "qinghuan-discovery-preferences-v1:${owner.ownerHash}"
                    .toByteArray(Charsets.UTF_8),
                clear = JSONObject()
                    .put("version", CURRENT_VERSION)
                    .put("recentQueries", JSONArray(recentQueries))
                    .toString()
                    .toByteArray(Charsets.UTF_8),
            )
        }.getOrNull() ?: return false
        // All three keys go in one commit, and its synchronous result is the return value.
        return preferences.edit()
            .putInt(SCHEMA_KEY_PREFIX + owner.ownerHash, CIPHER_SCHEMA)
            .putString(PAYLOAD_KEY_PREFIX + owner.ownerHash, encrypted.payload)
            .putString(IV_KEY_PREFIX + owner.ownerHash, encrypted.initializationVector)
            .commit()
    }

    /**
     * Called while LOCK is held by every path in this class that reaches it. Returns true only if
     * the commit succeeded and none of the three keys remain afterwards.
     */
    internal fun clearOwnerState(ownerHash: String): Boolean {
        val keys = listOf(
            SCHEMA_KEY_PREFIX + ownerHash,
            PAYLOAD_KEY_PREFIX + ownerHash,
            IV_KEY_PREFIX + ownerHash,
        )
        val editor = preferences.edit()
            .remove(keys[0])
            .remove(keys[1])
            .remove(keys[2])
        return editor.commit() && keys.none(preferences::contains)
    }

    internal companion object {
        /**
         * Lives in the companion, so every instance shares it.
         */
        val LOCK = Any()
        const val SCHEMA_KEY_PREFIX = "schema_"
        const val PAYLOAD_KEY_PREFIX = "payload_"
        const val IV_KEY_PREFIX = "iv_"
        const val CIPHER_SCHEMA = 1
        /**
         * Must match the version field inside the JSON. Changing it makes loadState reject and
         * clear every stored entry.
         */
        const val CURRENT_VERSION = 4
    }
}
