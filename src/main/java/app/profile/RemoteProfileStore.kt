/*
 * Keeps each signed-in user's editable profile in private SharedPreferences as an encrypted JSON
 * payload, keyed by an owner hash. Reads go through loadForOwner, which decrypts with
 * KeystoreAesCipher, parses and validates the JSON, and on a first read moves a plain profile from
 * the older preferences file into the encrypted store. Writes trim, validate, encrypt and commit.
 * Any unreadable or invalid stored entry is erased and yields EditableProfile.EMPTY. loadProfile,
 * saveIfCurrent and isStateValid serialize on the companion's LOCK; the other public methods take
 * no lock themselves.
 */
package app.profile

import account.storage.KeystoreAesCipher
import android.content.Context
import android.content.SharedPreferences
import app.auth.AuthSessionStore
import app.util2.AppHelper
import com.bumptech.glide.c_2
import com.obdavio.qinghuan.network.AuthUser
import org.json.JSONArray
import org.json.JSONObject

class RemoteProfileStore(context: Context) {
    private val sessionStore = AuthSessionStore(context.applicationContext)
    private val prefs = context.applicationContext.getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE)
    /**
     * Older preferences file holding plain per-user keys named user_<id>_<field>; only migration
     * and clearing touch it.
     */
    private val legacyPrefs = context.applicationContext.getSharedPreferences("qinghuan_remote_profile_v2", Context.MODE_PRIVATE)

    /**
     * Builds the owner from the stored session; yields null when there is no session, no user, or
     * an id of zero or below.
     */
    fun currentOwner(): OwnerIdentity? = sessionStore.loadSession()?.user?.id
        ?.takeIf { it > 0 }
        ?.let { id -> OwnerIdentity(id.toString(), c_2.s(id)) }

    /**
     * Removes every legacy key under user_<userKey>_ and returns true only if the commit succeeded
     * and a re-read finds none left; with nothing to remove it returns true without writing.
     * Example: userKey 42 removes user_42_name and user_42_synced but leaves user_420_name,
     * because the prefix ends in an underscore.
     */
    fun clearLegacyUser(userKey: String): Boolean {
        val prefix = "user_${userKey}_"
        val keys = legacyPrefs.all.keys.filter { it.startsWith(prefix) }
        if (keys.isEmpty()) return true
        val editor = legacyPrefs.edit()
        keys.forEach { editor.remove(it) }
        if (!editor.commit()) return false
        return legacyPrefs.all.keys.none { it.startsWith(prefix) }
    }

    /**
     * Erases the owner's encrypted entry, then its legacy keys, then its keystore key; && stops at
     * the first step that fails, so later steps are skipped and false is returned. Ids of zero or
     * below return false without touching storage.
     */
    fun isStateValid(ownerId: Long): Boolean = synchronized(LOCK) {
        if (ownerId <= 0L) return@synchronized false
        val userKey = ownerId.toString()
        val ownerHash = c_2.s(ownerId)
        clearStored(ownerHash) &&
            clearLegacyUser(userKey) &&
            KeystoreAesCipher.deleteKey(PROFILE_STATE, ownerHash)
    }

    /**
     * Returns EMPTY when the session has no valid owner.
     */
    fun loadProfile(): EditableProfile = synchronized(LOCK) {
        currentOwner()?.let { owner -> loadForOwner(owner) } ?: EditableProfile.EMPTY
    }

    /**
     * Writes only when the given user is still the session user, so data for a user who has signed
     * out or switched is dropped; the save result is not reported.
     */
    fun saveIfCurrent(user: AuthUser) {
        synchronized(LOCK) {
            if (user.id <= 0L || sessionStore.loadSession()?.user?.id != user.id) return
            saveProfile(OwnerIdentity(user.id.toString(), c_2.s(user.id)), AppHelper.toUserProfile(user))
        }
    }

    fun loadForOwner(owner: OwnerIdentity): EditableProfile {
        val ownerHash = owner.ownerHash
        // Reading inside runCatching covers a key holding a value of another type, which
        // SharedPreferences reports by throwing; that case wipes the entry and returns EMPTY.
        val stored = runCatching {
            val schema = prefs.getInt("schema_$ownerHash", SCHEMA_NONE)
            val payload = prefs.getString("payload_$ownerHash", null)
            val initializationVector = prefs.getString("iv_$ownerHash", null)
            Triple(schema, payload, initializationVector)
        }.getOrNull() ?: run {
            clearStored(ownerHash)
            return EditableProfile.EMPTY
        }
        val schema = stored.first
        val payload = stored.second
        val initializationVector = stored.third
        // Nothing stored in the encrypted format yet: fall back to the plain legacy preferences.
        if (schema == SCHEMA_NONE && payload == null && initializationVector == null) {
            return migrateLegacyProfile(owner)
        }
        // A partial or unknown-schema entry, such as schema 1 with no iv, is treated as corrupt
        // and wiped rather than migrated.
        if (schema != ENCRYPTED_SCHEMA || payload.isNullOrBlank() || initializationVector.isNullOrBlank()) {
            clearStored(ownerHash)
            return EditableProfile.EMPTY
        }
        // The associated-data string mirrors the one passed to encrypt in saveProfile; any
        // exception from decryption or parsing wipes the entry and returns EMPTY.
        return runCatching {
            parseProfile(KeystoreAesCipher.decrypt(
                PROFILE_STATE,
                ownerHash,
                "qinghuan|$PROFILE_STATE|$ENCRYPTED_SCHEMA|$ownerHash".toByteArray(Charsets.UTF_8),
                payload,
                initializationVector,
                8448,
            ))
        }.getOrElse { clearStored(ownerHash); EditableProfile.EMPTY }
    }

    /**
     * Succeeds only when the commit works and no remaining key contains the hash anywhere in its
     * name.
     */
    fun clearStored(ownerHash: String): Boolean {
        val commitResult = prefs.edit().remove("schema_$ownerHash").remove("payload_$ownerHash").remove("iv_$ownerHash").commit()
        return commitResult && prefs.all.keys.none { ownerHash in it }
    }

    /**
     * Trimming happens before validation, so field limits apply to the trimmed text. Returns false
     * without writing when validation or encryption throws. Example: interests [" a", "a", "",
     * "b"] are stored as ["a", "b"], and at most six survive.
     */
    fun saveProfile(owner: OwnerIdentity, profile: EditableProfile): Boolean {
        val ownerHash = owner.ownerHash
        val normalized = profile.copy(
            name = profile.name.trim(),
            birthday = profile.birthday.trim(),
            hometown = profile.hometown.trim(),
            bio = profile.bio.trim(),
            height = profile.height.trim(),
            weight = profile.weight.trim(),
            education = profile.education.trim(),
            job = profile.job.trim(),
            emotion = profile.emotion.trim(),
            interests = profile.interests.map { it.trim() }.filter { it.isNotBlank() }.distinct().take(MAX_INTERESTS),
        )
        val encrypted = runCatching { validate(normalized); KeystoreAesCipher.encrypt(PROFILE_STATE, ownerHash, "qinghuan|$PROFILE_STATE|$ENCRYPTED_SCHEMA|$ownerHash".toByteArray(Charsets.UTF_8), toJson(normalized).toByteArray(Charsets.UTF_8)) }.getOrNull() ?: return false
        // Schema, payload and iv go in one commit, so they are written together; the result is
        // that commit's result.
        return prefs.edit()
            .putInt("schema_$ownerHash", ENCRYPTED_SCHEMA)
            .putString("payload_$ownerHash", encrypted.payload)
            .putString("iv_$ownerHash", encrypted.initializationVector)
            .commit()
    }

    /**
     * Reached only when the encrypted store holds nothing for the owner. Legacy data counts only
     * if user_<id>_synced is true, and it carries no interests. Invalid legacy data is erased.
     * After a successful save the legacy keys are removed; if the save fails they stay and EMPTY
     * is returned, so the next load tries again.
     */
    private fun migrateLegacyProfile(owner: OwnerIdentity): EditableProfile {
        val userKey = owner.ownerId
        val prefix = "user_${userKey}_"
        if (!legacyPrefs.getBoolean(prefix + "synced", false)) return EditableProfile.EMPTY
        val profile = runCatching {
            EditableProfile(
                name = legacyPrefs.getString(prefix + "name", "").orEmpty(),
                birthday = legacyPrefs.getString(prefix + "birthday", "").orEmpty(),
                hometown = legacyPrefs.getString(prefix + "hometown", "").orEmpty(),
                bio = legacyPrefs.getString(prefix + "bio", "").orEmpty(),
                height = legacyPrefs.getString(prefix + "height", "").orEmpty(),
                weight = legacyPrefs.getString(prefix + "weight", "").orEmpty(),
                education = legacyPrefs.getString(prefix + "education", "").orEmpty(),
                job = legacyPrefs.getString(prefix + "job", "").orEmpty(),
                emotion = legacyPrefs.getString(prefix + "emotion", "").orEmpty(),
                interests = emptyList(),
            ).also(::validate)
        }.getOrNull() ?: run {
            clearLegacyUser(userKey)
            return EditableProfile.EMPTY
        }
        return if (saveProfile(owner, profile)) {
            clearLegacyUser(userKey)
            profile
        } else {
            EditableProfile.EMPTY
        }
    }

    companion object {
        /**
         * Lives in the companion, so every instance in the process shares it.
         */
        val LOCK = Any()
        private val REQUIRED_PROFILE_KEYS = setOf("version", "name", "birthday", "hometown", "bio", "height", "weight", "education", "job", "emotion")
        private val KNOWN_PROFILE_KEYS = REQUIRED_PROFILE_KEYS + "interests"

        /**
         * Throws on a payload that is empty or over 8192 bytes, whose key set is anything but the
         * ten required keys with or without interests, or whose version is not 1; interests are
         * trimmed, deduplicated and cut to six again before validation.
         */
        private fun parseProfile(bytes: ByteArray): EditableProfile {
            require(bytes.size in 1..MAX_PROFILE_BYTES)
            val json = JSONObject(bytes.toString(Charsets.UTF_8))
            val keys = json.keys().asSequence().toSet()
            require(keys == REQUIRED_PROFILE_KEYS || keys == KNOWN_PROFILE_KEYS)
            require(json.getInt("version") == 1)
            val profile = EditableProfile(
                name = json.getString("name"),
                birthday = json.getString("birthday"),
                hometown = json.getString("hometown"),
                bio = json.getString("bio"),
                height = json.getString("height"),
                weight = json.getString("weight"),
                education = json.getString("education"),
                job = json.getString("job"),
                emotion = json.getString("emotion"),
                interests = if (json.has("interests")) {
                    val interests = json.getJSONArray("interests")
                    buildList { for (index in 0 until interests.length()) add(interests.optString(index).trim()) }
                        .filter { it.isNotBlank() }
                        .distinct()
                        .take(MAX_INTERESTS)
                } else {
                    emptyList()
                },
            )
            validate(profile)
            return profile
        }

        /**
         * Always writes version 1 and an interests array, so its output matches the full key set
         * parseProfile accepts.
         */
        private fun toJson(profile: EditableProfile): String = JSONObject()
            .put("version", 1)
            .put("name", profile.name)
            .put("birthday", profile.birthday)
            .put("hometown", profile.hometown)
            .put("bio", profile.bio)
            .put("height", profile.height)
            .put("weight", profile.weight)
            .put("education", profile.education)
            .put("job", profile.job)
            .put("emotion", profile.emotion)
            .put("interests", JSONArray(profile.interests.take(MAX_INTERESTS)))
            .toString()

        /**
         * Throws IllegalArgumentException at the first field that breaks its limit; only bio may
         * contain line breaks or tabs.
         */
        private fun validate(profile: EditableProfile) {
            checkField(profile.name, MAX_NAME, allowLineBreaks = false)
            checkField(profile.birthday, MAX_SHORT_TEXT, allowLineBreaks = false)
            checkField(profile.hometown, MAX_PLACE, allowLineBreaks = false)
            checkField(profile.bio, MAX_BIO, allowLineBreaks = true)
            checkField(profile.height, MAX_SHORT_TEXT, allowLineBreaks = false)
            checkField(profile.weight, MAX_SHORT_TEXT, allowLineBreaks = false)
            checkField(profile.education, MAX_PLACE, allowLineBreaks = false)
            checkField(profile.job, MAX_PLACE, allowLineBreaks = false)
            checkField(profile.emotion, MAX_PLACE, allowLineBreaks = false)
            require(profile.interests.size <= MAX_INTERESTS)
            profile.interests.forEach { checkField(it, MAX_SHORT_TEXT, allowLineBreaks = false) }
        }

        /**
         * Length is counted in UTF-16 chars, not bytes. Example: a name containing a tab fails,
         * because tab is a control character and breaks are off for names, while the same text
         * passes as a bio.
         */
        private fun checkField(value: String, maxLength: Int, allowLineBreaks: Boolean) {
            require(value.length <= maxLength)
            value.forEach { require(!it.isISOControl() || (allowLineBreaks && it in "\n\r\t")) }
        }

        private const val PROFILE_PREFS = "qinghuan_remote_profile_v3"
        private const val PROFILE_STATE = "profile_state"
        private const val SCHEMA_NONE = 0
        private const val ENCRYPTED_SCHEMA = 1
        private const val MAX_SHORT_TEXT = 32
        private const val MAX_NAME = 100
        private const val MAX_PLACE = 200
        private const val MAX_BIO = 2000
        private const val MAX_INTERESTS = 6
        /**
         * Ceiling in bytes on the decrypted JSON that parseProfile accepts.
         */
        private const val MAX_PROFILE_BYTES = 8 * 1024
    }
}
