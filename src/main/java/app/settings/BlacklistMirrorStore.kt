/*
 * Keeps a per-user blacklist state as an encrypted JSON snapshot in a private preferences file,
 * keyed by an owner hash derived from the signed-in user id. Reads go through loadFor, which takes
 * one of three paths: it decrypts and strictly parses the snapshot, migrates a legacy plain list
 * from the settings file once, or wipes malformed data and returns a default state. Writes go
 * through save, which trims, validates and encrypts. load, update and clearAllLocalData serialize
 * on one lock that every instance shares.
 */
package app.settings

import account.storage.KeystoreAesCipher
import android.content.Context
import app.auth.AuthSessionStore
import com.bumptech.glide.c_2
import org.json.JSONArray
import org.json.JSONObject
import prefs.StringFormatter

internal class BlacklistMirrorStore(context: Context) {
    private val storage = AuthSessionStore(context.applicationContext)
    private val mirrorPrefs = context.applicationContext.getSharedPreferences("qinghuan_blacklist_mirror_v2", Context.MODE_PRIVATE)
    private val settingsPrefs = context.applicationContext.getSharedPreferences("qinghuan_local_settings_v1", Context.MODE_PRIVATE)

    /**
     * Null when there is no session, no user, or a non-positive id, so update treats a signed-out
     * state as nothing to do.
     */
    fun currentUserKey(): MirrorOwner? =
        storage.loadSession()?.user?.id?.takeIf { it > 0L }?.let { id ->
            MirrorOwner(ownerId = id.toString(), ownerHash = c_2.s(id))
        }

    /**
     * True only if the commit succeeds and neither legacy key remains; keys that were already
     * absent still count as cleared.
     */
    fun clearSynced(ownerId: String): Boolean {
        val listKey = "blocked_user_ids_$ownerId"
        val syncedKey = "blocked_user_ids_synced_$ownerId"
        return settingsPrefs.edit().remove(listKey).remove(syncedKey).commit() &&
            !settingsPrefs.contains(listKey) && !settingsPrefs.contains(syncedKey)
    }

    fun load(): BlacklistMirrorState = synchronized(lock) {
        currentUserKey()?.let(::loadFor) ?: BlacklistMirrorState()
    }

    private fun loadFor(owner: MirrorOwner): BlacklistMirrorState {
        val ownerId = owner.ownerId
        val ownerHash = owner.ownerHash
        // Reading a key stored with a different type throws, and that mirror is then wiped as
        // corrupt instead of being surfaced.
        val fields = runCatching {
            Triple(mirrorPrefs.getInt("schema_$ownerHash", 0), mirrorPrefs.getString("payload_$ownerHash", null), mirrorPrefs.getString("iv_$ownerHash", null))
        }.getOrElse { clearMirror(ownerHash); return BlacklistMirrorState() }
        val (schema, payload, iv) = fields

        // No encrypted mirror yet: migrate the legacy plain list from the local settings.
        if (schema == 0 && payload == null && iv == null) {
            val listKey = StringFormatter.prefixed("blocked_user_ids_", ownerId)
            val syncedKey = StringFormatter.prefixed("blocked_user_ids_synced_", ownerId)
            // With neither legacy key present there is nothing to migrate, so nothing is written.
            if (!settingsPrefs.contains(listKey) && !settingsPrefs.contains(syncedKey)) return BlacklistMirrorState()
            val migrated = runCatching {
                BlacklistMirrorState(
                    synced = settingsPrefs.getBoolean(syncedKey, false),
                    userIds = settingsPrefs.getStringSet(listKey, emptySet())?.toSet().orEmpty(),
                ).also { it.validate() }
            }.getOrNull()
            // An invalid legacy list, for example one containing "007", is discarded and never
            // copied into the mirror.
            if (migrated == null) {
                clearSynced(ownerId)
                return BlacklistMirrorState()
            }
            // The legacy keys are removed only after the encrypted copy commits; if save fails
            // they stay, so the next load can retry the migration.
            return if (save(owner, migrated)) migrated.also { clearSynced(ownerId) } else BlacklistMirrorState()
        }

        // The AAD string embeds the owner hash and schema number; any failure to decrypt or parse
        // wipes this owner's mirror and yields the default state.
        if (schema == 1 && !payload.isNullOrBlank() && !iv.isNullOrBlank()) return runCatching {
            parseSnapshot(KeystoreAesCipher.decrypt(purpose = "blacklist_mirror", ownerHash = ownerHash, aad = "qinghuan|blacklist_mirror|1|$ownerHash".toByteArray(Charsets.UTF_8), payload = payload, initializationVector = iv, maximumRawSize = 33024))
        }.getOrElse { clearMirror(ownerHash); BlacklistMirrorState() }
        // Any other combination, such as schema 1 with a missing IV or an unknown schema number,
        // is dropped.
        clearMirror(ownerHash)
        return BlacklistMirrorState()
    }

    fun clearMirror(ownerHash: String): Boolean {
        // Success needs a landed commit and no remaining key that contains the hash anywhere in
        // its name, which is stricter than checking only the three removed keys.
        val committed = mirrorPrefs.edit().remove("schema_$ownerHash").remove("payload_$ownerHash").remove("iv_$ownerHash").commit()
        return committed && mirrorPrefs.all.keys.none { it.contains(ownerHash) }
    }

    private fun save(owner: MirrorOwner, state: BlacklistMirrorState): Boolean {
        val ownerHash = owner.ownerHash
        // Trimming before the set conversion also merges duplicates, e.g. {" 42", "42"} becomes
        // {"42"}; validation then runs on the trimmed ids.
        val cleanState = state.copy(userIds = state.userIds.map { it.trim() }.toSet())
        if (runCatching { cleanState.validate() }.isFailure) return false
        // If encryption fails, false is returned and stored data is left untouched.
        val encrypted = runCatching { KeystoreAesCipher.encrypt(purpose = "blacklist_mirror", ownerHash = ownerHash, aad = "qinghuan|blacklist_mirror|1|$ownerHash".toByteArray(Charsets.UTF_8), clear = serialize(cleanState).toByteArray(Charsets.UTF_8)) }.getOrNull() ?: return false
        // Schema, payload and IV go out in one commit, so they are written together.
        return mirrorPrefs.edit()
            .putInt("schema_$ownerHash", 1)
            .putString(StringFormatter.prefixed("payload_", ownerHash), encrypted.payload)
            .putString(StringFormatter.prefixed("iv_", ownerHash), encrypted.initializationVector)
            .commit()
    }

    /**
     * Drops every owner's encrypted mirror and owner's legacy plain list; true when none is left.
     */
    fun clearAllLocalData(owner: String): Boolean = synchronized(lock) {
        val legacyCleared = clearSynced(owner)
        mirrorPrefs.edit().clear().commit() && mirrorPrefs.all.isEmpty() && legacyCleared
    }

    /**
     * Read-modify-write under the lock, so two concurrent updates cannot overwrite each other.
     * Returns false when signed out, or when the transformed state fails validation or encryption.
     */
    fun update(transform: (BlacklistMirrorState) -> BlacklistMirrorState): Boolean = synchronized(lock) {
        val owner = currentUserKey() ?: return false
        val current = loadFor(owner)
        save(owner, transform(current))
    }

    companion object {
        val userIdPattern = Regex("[1-9][0-9]{0,18}")
        val allowedKeys = setOf("version", "synced", "userIds")
        /**
         * It lives in the companion, so every instance synchronizes on the same object.
         */
        val lock = Any()

        fun parseSnapshot(bytes: ByteArray): BlacklistMirrorState {
            // Empty input and anything above 32768 bytes are rejected before parsing.
            require(bytes.size in 1..32768)
            val json = JSONObject(String(bytes, Charsets.UTF_8))
            // The key set must match exactly, so an extra or missing field fails.
            require(StringFormatter.jsonKeys("keys(...)", json) == allowedKeys)
            require(json.getInt("version") == 1)
            val array = json.getJSONArray("userIds")
            val ids = buildSet { repeat(array.length()) { add(array.getString(it)) } }
            // A smaller set means a repeated id. For example, ["5","5"] gives a set of size 1
            // against an array length of 2, and the snapshot is rejected.
            require(ids.size == array.length())
            return BlacklistMirrorState(synced = json.getBoolean("synced"), userIds = ids).also { it.validate() }
        }

        fun serialize(state: BlacklistMirrorState): String = JSONObject()
            .put("version", 1)
            .put("synced", state.synced)
            .put("userIds", JSONArray(state.userIds.sorted()))
            .toString()

        /**
         * At most 1000 ids, each 1 to 19 digits with no leading zero, so "0" and "012" fail.
         */
        fun BlacklistMirrorState.validate() {
            require(userIds.size <= 1000 && userIds.all(userIdPattern::matches))
        }
    }
}
