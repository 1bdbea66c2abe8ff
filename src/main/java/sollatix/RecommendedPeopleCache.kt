/*
 * Stores one encrypted recommended-people snapshot per owner hash and feed in private
 * SharedPreferences, as three keys: schema version, ciphertext payload and IV. writeSnapshot
 * sanitizes, serializes to JSON and encrypts with KeystoreAesCipher, using additional data bound
 * to owner and feed. getFreshSnapshot decrypts, strictly parses and returns the snapshot only
 * within a seven-day window. Any entry that cannot be read, has the wrong version or fails to
 * decrypt or parse is deleted on read, so bad data is dropped rather than tried again.
 * clearOwnerCache removes every feed's keys, the older unscoped keys and the owner's cipher key.
 */
package sollatix

import android.content.Context
import android.content.SharedPreferences
import com.bumptech.glide.c_2
import com.obdavio.qinghuan.network.RemotePerson
import org.json.JSONArray
import org.json.JSONObject
import account.storage.KeystoreAesCipher
import com.google.gson.Gson as JsonCodec

/** 按账号与 feed 加密缓存推荐人快照。 */
internal class RecommendedPeopleCache(context: Context) {
    init {
        // 先加载认证会话偏好并创建编解码器，再打开缓存偏好
        context.applicationContext.applicationContext
            .getSharedPreferences("qinghuan_auth_session_v1", Context.MODE_PRIVATE)
        JsonCodec()
    }

    private val prefs = context.applicationContext
        .getSharedPreferences("qinghuan_recommended_people_cache_v1", Context.MODE_PRIVATE)

    /**
     * Returns null for a non-positive user id, a missing or discarded entry, or a stale one; a
     * stale entry stays stored and is only skipped.
     */
    fun getFreshSnapshot(
        ownerUserId: Long,
        feed: CallRouteKind,
        nowMillis: Long,
    ): RecommendedPeopleSnapshot? = synchronized(LOCK) {
        if (ownerUserId <= 0L) return null
        val owner = OwnerHandle(c_2.s(ownerUserId))
        val snapshot = readSnapshot(owner, feed) ?: return null
        val fetchedAt = snapshot.fetchedAtMillis
        snapshot.takeIf {
            // Fresh means fetched at a positive time, not in the future and at most 604,800,000 ms
            // ago: fetchedAt 1,000 with now 604,801,000 passes, one millisecond later fails, and a
            // fetch time after now fails too.
            fetchedAt > 0L &&
                nowMillis >= fetchedAt &&
                nowMillis - fetchedAt <= SNAPSHOT_TTL_MILLIS
        }
    }

    /**
     * Returns false when the sanitizer returns null or encryption throws; otherwise returns the
     * result of a synchronous commit of all three keys in a single edit.
     */
    fun writeSnapshot(
        owner: OwnerHandle,
        feed: CallRouteKind,
        snapshot: RecommendedPeopleSnapshot,
    ): Boolean {
        val safeSnapshot = RecommendationSanitizer.sanitize(snapshot) ?: return false
        val encrypted = runCatching {
            // readSnapshot rebuilds this AAD from the same owner hash and feed, so any change to
            // aadBytes makes stored entries fail decryption and get wiped.
            KeystoreAesCipher.encrypt(
                purpose = PURPOSE,
                ownerHash = owner.ownerHash,
                aad = aadBytes(owner.ownerHash, feed),
                clear = serializeSnapshot(safeSnapshot).toByteArray(Charsets.UTF_8),
            )
        }.getOrElse { return false }
        return prefs.edit()
            .putInt(schemaKey(owner.ownerHash, feed), ENVELOPE_VERSION)
            .putString(payloadKey(owner.ownerHash, feed), encrypted.payload)
            .putString(ivKey(owner.ownerHash, feed), encrypted.initializationVector)
            .commit()
    }

    fun clearOwnerCache(ownerUserId: Long): Boolean = synchronized(LOCK) {
        if (ownerUserId <= 0L) return false
        val ownerHash = c_2.s(ownerUserId)
        // The non-short-circuit and puts removeFeedKeys first, so every feed is removed even after
        // an earlier one fails, while the overall result still turns false.
        val feedCleared = CallRouteKind.entries
            .fold(true) { cleared, feed -> removeFeedKeys(ownerHash, feed) and cleared }
        // && short-circuits: the cipher key is deleted only if the legacy removal and all feed
        // removals succeeded, so a failed clear leaves the key in place.
        return@synchronized removeLegacyKeys(ownerHash) && feedCleared &&
            KeystoreAesCipher.deleteKey(PURPOSE, ownerHash)
    }

    private fun readSnapshot(owner: OwnerHandle, feed: CallRouteKind): RecommendedPeopleSnapshot? {
        val ownerHash = owner.ownerHash
        // The reads sit in runCatching because a key stored under another type makes getInt or
        // getString throw; that case wipes the entry.
        val rawEnvelope = runCatching {
            Triple(
                prefs.getInt(schemaKey(ownerHash, feed), 0),
                prefs.getString(payloadKey(ownerHash, feed), null),
                prefs.getString(ivKey(ownerHash, feed), null),
            )
        }.getOrElse { removeFeedKeys(ownerHash, feed); return null }
        val (version, payload, initializationVector) = rawEnvelope
        // All three values absent means nothing was cached, so nothing is removed; a partial
        // envelope or one with another version, such as version 3 with a payload, is wiped below.
        if (version == 0 && payload == null && initializationVector == null) return null
        if (
            version != ENVELOPE_VERSION ||
            payload.isNullOrBlank() ||
            initializationVector.isNullOrBlank()
        ) {
            removeFeedKeys(ownerHash, feed)
            return null
        }
        // MAX_CIPHERTEXT_BYTES is passed as the size cap, and any decrypt or parse exception,
        // including a failed require in parseSnapshot, removes the entry.
        return runCatching {
            parseSnapshot(
                KeystoreAesCipher.decrypt(
                    PURPOSE,
                    ownerHash,
                    aadBytes(ownerHash, feed),
                    payload,
                    initializationVector,
                    MAX_CIPHERTEXT_BYTES,
                )
            )
        }.getOrElse {
            removeFeedKeys(ownerHash, feed)
            null
        }
    }

    /**
     * Commits the removal synchronously, then checks that none of the three keys remain, returning
     * false if either step fails.
     */
    private fun removeFeedKeys(ownerHash: String, feed: CallRouteKind): Boolean {
        val keys = listOf(
            schemaKey(ownerHash, feed),
            payloadKey(ownerHash, feed),
            ivKey(ownerHash, feed),
        )
        val removed = prefs.edit()
            .remove(keys[0])
            .remove(keys[1])
            .remove(keys[2])
            .commit()
        return removed && keys.all { !prefs.contains(it) }
    }

    /**
     * Clears the older layout whose keys used only a prefix plus the owner hash, with no feed
     * segment.
     */
    private fun removeLegacyKeys(ownerHash: String): Boolean {
        val keys = listOf(
            LEGACY_SCHEMA_PREFIX + ownerHash,
            LEGACY_PAYLOAD_PREFIX + ownerHash,
            LEGACY_IV_PREFIX + ownerHash,
        )
        val removed = prefs.edit()
            .remove(keys[0])
            .remove(keys[1])
            .remove(keys[2])
            .commit()
        return removed && keys.all { !prefs.contains(it) }
    }

    companion object {
        const val PURPOSE = "recommended_people"
        /**
         * Written both as the envelope schema and inside the JSON; a stored value that differs
         * makes readSnapshot wipe the entry or parseSnapshot reject it.
         */
        const val ENVELOPE_VERSION = 4
        const val MAX_PLAINTEXT_BYTES = 192 * 1024
        // 密文上限比明文上限多 16 字节
        const val MAX_CIPHERTEXT_BYTES = MAX_PLAINTEXT_BYTES + 16
        /**
         * Seven days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
         */
        const val SNAPSHOT_TTL_MILLIS = 7L * 24 * 60 * 60 * 1000
        /**
         * Shared by getFreshSnapshot and clearOwnerCache across all instances, since every
         * instance opens the same preferences file.
         */
        val LOCK = Any()

        const val LEGACY_SCHEMA_PREFIX = "schema_"
        const val LEGACY_PAYLOAD_PREFIX = "payload_"
        const val LEGACY_IV_PREFIX = "iv_"

        /**
         * parseSnapshot requires exactly these key sets. A field that is added or dropped must
         * change serializeSnapshot, PERSON_KEYS and toRecommendedPerson together, or every cached
         * record is rejected and wiped.
         */
        val TOP_LEVEL_KEYS = setOf("version", "fetchedAtMillis", "people")
        val PERSON_KEYS = setOf(
            "id", "name", "age", "city", "bio", "avatarUrl",
            "online", "featured", "greeting", "tags",
            "verified", "followed", "mutualFollow", "realPersonVerified", "realNameVerified",
            "followCount", "fansCount", "vip", "messageCharge", "voiceCharge", "videoCharge",
            "gender", "albumPhotoCount", "albumImageUrl",
        )

        fun schemaKey(ownerHash: String, feed: CallRouteKind): String =
            "schema_${feed.key}_$ownerHash"

        fun payloadKey(ownerHash: String, feed: CallRouteKind): String =
            "payload_${feed.key}_$ownerHash"

        fun ivKey(ownerHash: String, feed: CallRouteKind): String =
            "iv_${feed.key}_$ownerHash"

        /**
         * The 4 in this string is literal and not tied to ENVELOPE_VERSION; the feed key and owner
         * hash bind each ciphertext to its own slot.
         */
        fun aadBytes(ownerHash: String, feed: CallRouteKind): ByteArray =
            "qinghuan|recommended_people|4|${feed.key}|$ownerHash"
                .toByteArray(Charsets.UTF_8)

        /**
         * Nullable fields are written as JSONObject.NULL because org.json's put with a null value
         * removes the key, which would fail the exact key-set check on read.
         */
        fun serializeSnapshot(snapshot: RecommendedPeopleSnapshot): String =
            JSONObject()
                .put("version", ENVELOPE_VERSION)
                .put("fetchedAtMillis", snapshot.fetchedAtMillis)
                .put(
                    "people",
                    JSONArray().also { people ->
                        snapshot.people.forEach { person ->
                        val userId = person.id
                        people.put(
                            JSONObject()
                                .put("id", userId)
                                .put("name", person.name)
                                .put("age", person.age)
                                .put("city", person.city)
                                .put("bio", person.bio)
                                .put("avatarUrl", person.avatarUrl)
                                .put("online", person.online)
                                .put("featured", person.featured)
                                .put("greeting", person.greeting)
                                .put("tags", JSONArray(person.tags))
                                .put("verified", person.verified)
                                .put("realPersonVerified", person.realPersonVerified)
                                .put("realNameVerified", person.realNameVerified)
                                .put("followed", person.followed ?: JSONObject.NULL)
                                .put("mutualFollow", person.mutualFollow)
                                .put("followCount", person.followCount ?: JSONObject.NULL)
                                .put("fansCount", person.fansCount ?: JSONObject.NULL)
                                .put("vip", person.vip ?: JSONObject.NULL)
                                .put("messageCharge", person.messageCharge ?: JSONObject.NULL)
                                .put("voiceCharge", person.voiceCharge ?: JSONObject.NULL)
                                .put("videoCharge", person.videoCharge ?: JSONObject.NULL)
                                .put("gender", person.gender)
                                .put("albumPhotoCount", person.albumPhotoCount)
                                .put("albumImageUrl", person.albumImageUrl)
                        )
                    }
                })
                .toString()

        fun parseSnapshot(bytes: ByteArray): RecommendedPeopleSnapshot {
            // The plaintext must be 1 to 196,608 bytes; a failed require throws
            // IllegalArgumentException, which readSnapshot turns into deletion.
            require(bytes.size in 1..MAX_PLAINTEXT_BYTES)
            val root = JSONObject(String(bytes, Charsets.UTF_8))
            require(root.keys().asSequence().toSet() == TOP_LEVEL_KEYS)
            require(root.getInt("version") == ENVELOPE_VERSION)
            val people = root.getJSONArray("people")
            val records = (0 until people.length()).map { index ->
                people.getJSONObject(index).also { person ->
                    require(person.keys().asSequence().toSet() == PERSON_KEYS)
                }.toRecommendedPerson()
            }
            return RecommendedPeopleSnapshot(
                fetchedAtMillis = root.getLong("fetchedAtMillis"),
                people = records,
            ).also {
                // Sanitizing again must change nothing, so a stored snapshot that the sanitizer
                // would alter is rejected as a whole.
                require(RecommendationSanitizer.sanitize(it) == it)
            }
        }

        /**
         * isNull is true for a JSON null or a missing field; a missing field cannot reach here
         * because the key sets were already checked.
         */
        fun JSONObject.optIntOrNull(field: String): Int? = if (isNull(field)) null else getInt(field)

        /**
         * The strict getters throw on a wrong type, except albumPhotoCount and albumImageUrl,
         * which use opt reads with fallbacks such as -1.
         */
        fun JSONObject.toRecommendedPerson(): RemotePerson = RemotePerson(
            id = getString("id"),
            name = getString("name"),
            age = getInt("age"),
            city = getString("city"),
            bio = getString("bio"),
            avatarUrl = getString("avatarUrl"),
            online = getBoolean("online"),
            featured = getBoolean("featured"),
            greeting = getString("greeting"),
            tags = getJSONArray("tags").let { tags ->
                (0 until tags.length()).map { index -> tags.getString(index) }
            },
            verified = getBoolean("verified"),
            realPersonVerified = getBoolean("realPersonVerified"),
            realNameVerified = getBoolean("realNameVerified"),
            followed = if (isNull("followed")) null else getBoolean("followed"),
            mutualFollow = getBoolean("mutualFollow"),
            followCount = optIntOrNull("followCount"),
            fansCount = optIntOrNull("fansCount"),
            vip = if (isNull("vip")) null else getBoolean("vip"),
            messageCharge = optIntOrNull("messageCharge"),
            voiceCharge = optIntOrNull("voiceCharge"),
            videoCharge = optIntOrNull("videoCharge"),
            gender = getString("gender"),
            albumPhotoCount = optInt("albumPhotoCount", -1),
            albumImageUrl = optString("albumImageUrl"),
        )
    }
}
