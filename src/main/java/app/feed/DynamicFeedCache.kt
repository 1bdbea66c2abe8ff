/*
 * Keeps one encrypted copy of a DynamicFeed per account and tab in a private SharedPreferences
 * file, as three entries: schema version, ciphertext and IV. save serializes the feed to JSON and
 * encrypts it with KeystoreAesCipher, using associated data that names the account and tab, then
 * commits the three entries together. load reverses this, then runs parseFeed and validateFeed,
 * and deletes the entries whenever any step fails. clearCache removes every tab of one account and
 * then the cipher key, holding lock.
 */
package app.feed

import android.content.Context
import account.storage.KeystoreAesCipher
import app.auth.AuthSessionStore
import com.bumptech.glide.c_2
import com.obdavio.qinghuan.main.MainActivity
import org.json.JSONArray
import org.json.JSONObject

object DynamicFeedCache {
    private const val PREFERENCES_NAME = "qinghuan_dynamic_feed_cache_v1"
    private const val SCHEMA_VERSION = 1
    private const val FEATURE = "dynamic_feed"
    /**
     * Upper bound in bytes for the decrypted JSON, checked by parseFeed; load lets the cipher
     * accept 16 bytes more for its raw input.
     */
    private const val MAX_PAYLOAD_LENGTH = 524_288
    private const val MAX_CACHED_POSTS = 60
    private const val MAX_AUTHOR_NAME_LENGTH = 40
    private const val MAX_TIME_LABEL_LENGTH = 40
    private const val MAX_LOCATION_LENGTH = 80
    private const val MAX_CONTENT_LENGTH = 2_000
    private const val MAX_REMOTE_IMAGE_URL_LENGTH = 2_048
    /**
     * Keys have the typedKey form: account id, then '|', then the lowercased tab name. clearCache
     * drops every key of one account while holding lock.
     */
    internal val activeKeys = linkedMapOf<String, Any?>()
    internal val lock = Any()

    /**
     * Returns null when there is no session, or when the user id is missing or not positive.
     * Otherwise the id is passed through c_2.s, the same call clearCache uses, so both build the
     * same account key.
     */
    fun currentAccountKey(activity: MainActivity): String? {
        val session = AuthSessionStore(activity.applicationContext).currentSession() ?: return null
        val userId = session.user?.id?.takeIf { it > 0L } ?: return null
        return c_2.s(userId)
    }

    fun load(activity: MainActivity, accountId: String, tab: FeedTab): DynamicFeed? {
        val preferences = activity.applicationContext
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val schema = preferences.getInt(schemaKey(accountId, tab), 0)
        val payload = preferences.getString(payloadKey(accountId, tab), null)
        val initializationVector = preferences.getString(ivKey(accountId, tab), null)
        // None of the three entries exists, so there is no cache and nothing to clean up.
        if (schema == 0 && payload == null && initializationVector == null) return null
        // A partial entry set, or one with another schema, is unusable; deleting it lets the next
        // load take the early return above.
        if (
            schema != SCHEMA_VERSION ||
            payload.isNullOrBlank() ||
            initializationVector.isNullOrBlank()
        ) {
            preferences.edit()
                .remove(schemaKey(accountId, tab))
                .remove(payloadKey(accountId, tab))
                .remove(ivKey(accountId, tab))
                .commit()
            return null
        }
        // Decryption errors, the require checks and JSON exceptions from parseFeed all end here as
        // null instead of propagating.
        val feed = runCatching {
            parseFeed(
                KeystoreAesCipher.decrypt(
                    purpose = FEATURE,
                    ownerHash = accountId,
                    aad = associatedData(accountId, tab),
                    payload = payload,
                    initializationVector = initializationVector,
                    maximumRawSize = MAX_PAYLOAD_LENGTH + 16
                )
            )
        }.getOrNull()
        // validateFeed returns the same instance or null. A null result drops the stored entries,
        // so a broken cache is not decrypted again on every load.
        val validFeed = feed?.let(::validateFeed)
        if (validFeed == null) {
            preferences.edit()
                .remove(schemaKey(accountId, tab))
                .remove(payloadKey(accountId, tab))
                .remove(ivKey(accountId, tab))
                .commit()
        }
        return validFeed
    }

    /**
     * Returns false when encryption throws; otherwise returns the result of one commit that writes
     * all three entries. The feed is not validated here, but load applies validateFeed when
     * reading it back, so a feed over the limits is discarded then.
     */
    fun save(
        activity: MainActivity,
        accountId: String,
        tab: FeedTab,
        feed: DynamicFeed
    ): Boolean {
        val encrypted = runCatching {
            KeystoreAesCipher.encrypt(
                purpose = FEATURE,
                ownerHash = accountId,
                aad = associatedData(accountId, tab),
                clear = serializeFeed(feed).toByteArray(Charsets.UTF_8)
            )
        }.getOrNull() ?: return false
        return activity.applicationContext
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(schemaKey(accountId, tab), SCHEMA_VERSION)
            .putString(payloadKey(accountId, tab), encrypted.payload)
            .putString(ivKey(accountId, tab), encrypted.initializationVector)
            .commit()
    }

    /**
     * A non-positive id returns false without touching anything. The cipher key is deleted only
     * after every commit succeeded and no entry of the account is left, so the key is not removed
     * while ciphertext for it remains.
     */
    fun clearCache(context: Context, accountId: Long): Boolean {
        var clearedAll = false
        synchronized(lock) {
            if (accountId > 0) {
                val accountKey = c_2.s(accountId)
                // An active key such as "a|t" maps to "a" here. The last '|' is used, so an
                // account key that itself contains '|' still matches.
                activeKeys.keys.removeAll { it.substringBeforeLast('|') == accountKey }
                val preferences = context.applicationContext
                    .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                // Each tab is removed in its own commit; the first failure stops the clearing.
                val removed = FeedTab.entries.all { tab ->
                    preferences.edit()
                        .remove(schemaKey(accountKey, tab))
                        .remove(payloadKey(accountKey, tab))
                        .remove(ivKey(accountKey, tab))
                        .commit()
                }
                // Checked again after the commits, because all stops at the first failed tab and
                // leaves later tabs untouched.
                val hasRemainingCache = FeedTab.entries.any { tab ->
                    listOf(
                        schemaKey(accountKey, tab),
                        payloadKey(accountKey, tab),
                        ivKey(accountKey, tab)
                    ).any(preferences::contains)
                }
                // && short-circuits, so deleteKey runs only after both checks pass.
                clearedAll = removed && !hasRemainingCache &&
                    KeystoreAesCipher.deleteKey(FEATURE, accountKey)
            }
        }
        return clearedAll
    }

    /**
     * Account id a and a tab named T give "a|t"; the prefixes below are put in front of this same
     * string.
     */
    fun typedKey(accountId: String, tab: FeedTab): String =
        "$accountId|${tab.name.lowercase()}"

    /**
     * Gives "schema_a|t". Together with payloadKey and ivKey, one tab of one account owns exactly
     * three preference keys.
     */
    private fun schemaKey(accountId: String, tab: FeedTab): String =
        "schema_${typedKey(accountId, tab)}"

    private fun payloadKey(accountId: String, tab: FeedTab): String =
        "payload_${typedKey(accountId, tab)}"

    private fun ivKey(accountId: String, tab: FeedTab): String =
        "iv_${typedKey(accountId, tab)}"

    // Binds the ciphertext to the account and tab it was stored for.
    private fun associatedData(accountId: String, tab: FeedTab): ByteArray =
        "qinghuan|$FEATURE|$SCHEMA_VERSION|$accountId|${tab.name}".toByteArray(Charsets.UTF_8)

    /**
     * Nullable values are written as JSONObject.NULL so that parseFeed's isNull checks read them
     * back as null. A missing person also becomes NULL, which optJSONObject reads as null. Content
     * goes under "copy", and localImagePaths are not written at all.
     */
    private fun serializeFeed(feed: DynamicFeed): String {
        val posts = JSONArray()
        feed.posts.forEach { post ->
            posts.put(
                JSONObject()
                    .put("id", post.postId)
                    .put("authorName", post.authorName)
                    .put("timeLabel", post.timeLabel)
                    .put("location", post.location)
                    .put("copy", post.content)
                    .put("imageRes", post.imageRes ?: JSONObject.NULL)
                    .put("visibleInFollowing", post.visibleInFollowing)
                    .put("baseLikes", post.baseLikes)
                    .put("remoteImageUrls", JSONArray(post.remoteImageUrls))
                    .put("liked", post.liked)
                    .put("ownedByCurrentUser", post.ownedByCurrentUser)
                    .put("baseComments", post.baseComments)
                    .put(
                        "person",
                        post.person?.let { person ->
                            JSONObject()
                                .put("id", person.personId)
                                .put("name", person.displayName)
                                .put("age", person.age)
                                .put("city", person.city)
                                .put("distance", person.distance)
                                .put("bio", person.bio)
                                .put("imageRes", person.imageRes)
                                .put("online", person.online)
                                .put("featured", person.featured)
                                .put("imageUrl", person.imageUrl)
                                .put("messageCharge", person.messageCharge ?: JSONObject.NULL)
                                .put("voiceCharge", person.voiceCharge ?: JSONObject.NULL)
                                .put("videoCharge", person.videoCharge ?: JSONObject.NULL)
                                .put("gender", person.gender)
                                .put("vip", person.vip ?: JSONObject.NULL)
                                .put("albumPhotoCount", person.albumPhotoCount)
                                .put("albumImageUrl", person.albumImageUrl)
                        } ?: JSONObject.NULL
                    )
            )
        }
        // parseFeed checks the version written here again after decryption, besides the schema
        // entry stored next to the payload.
        return JSONObject()
            .put("version", SCHEMA_VERSION)
            .put("page", feed.page)
            .put("lastPage", feed.lastPage)
            .put("fetchedAt", feed.fetchedAt)
            .put("posts", posts)
            .toString()
    }

    private fun parseFeed(payload: ByteArray): DynamicFeed {
        // Rejects an empty payload, or one over 524,288 bytes, by throwing
        // IllegalArgumentException, which load catches.
        require(payload.size in 1..MAX_PAYLOAD_LENGTH)
        val root = JSONObject(String(payload, Charsets.UTF_8))
        require(root.getInt("version") == SCHEMA_VERSION)
        // The get calls throw JSONException on a missing key or a wrong type, so one bad post
        // fails the whole feed rather than being skipped.
        val postsArray = root.getJSONArray("posts")
        val posts = buildList {
            for (postIndex in 0 until postsArray.length()) {
                val postObject = postsArray.getJSONObject(postIndex)
                val personObject = postObject.optJSONObject("person")
                add(
                    DynamicPost(
                        id = postObject.getString("id"),
                        person = personObject?.let { person ->
                            HomePerson(
                                personId = person.getString("id"),
                                displayName = person.getString("name"),
                                age = person.getInt("age"),
                                city = person.getString("city"),
                                distance = person.getString("distance"),
                                bio = person.getString("bio"),
                                imageRes = person.getInt("imageRes"),
                                online = person.getBoolean("online"),
                                featured = person.getBoolean("featured"),
                                imageUrl = person.getString("imageUrl"),
                                messageCharge = person.optionalInt("messageCharge"),
                                voiceCharge = person.optionalInt("voiceCharge"),
                                videoCharge = person.optionalInt("videoCharge"),
                                gender = person.getString("gender"),
                                vip = if (person.isNull("vip")) null else person.getBoolean("vip"),
                                albumPhotoCount = person.getInt("albumPhotoCount"),
                                albumImageUrl = person.getString("albumImageUrl")
                            )
                        },
                        authorName = postObject.getString("authorName"),
                        timeLabel = postObject.getString("timeLabel"),
                        location = postObject.getString("location"),
                        copy = postObject.getString("copy"),
                        imageRes = postObject.optionalInt("imageRes"),
                        visibleInFollowing = postObject.getBoolean("visibleInFollowing"),
                        baseLikes = postObject.getInt("baseLikes"),
                        localImagePaths = emptyList(),
                        remoteImageUrls = postObject.getJSONArray("remoteImageUrls").let { values ->
                            List(values.length()) { valueIndex -> values.getString(valueIndex) }
                        },
                        liked = postObject.getBoolean("liked"),
                        ownedByCurrentUser = postObject.getBoolean("ownedByCurrentUser"),
                        baseComments = postObject.getInt("baseComments")
                    )
                )
            }
        }
        return DynamicFeed(
            posts = posts,
            page = root.getInt("page"),
            lastPage = root.getInt("lastPage"),
            fetchedAt = root.getLong("fetchedAt")
        )
    }

    /**
     * Accepts a feed only if fetchedAt is positive, 1 <= page <= lastPage, and there are at most
     * 60 posts with distinct ids. Each post must also keep its limits: id of 1 to 64 chars, author
     * of 1 to 40, time label up to 40, location up to 80, content up to 2,000, non-negative
     * counts, no local image paths, and at most three remote URLs of up to 2,048 chars each. For
     * example, page 2 with lastPage 1 returns null. An empty time label, location or content
     * passes.
     */
    internal fun validateFeed(feed: DynamicFeed): DynamicFeed? {
        val posts = feed.posts
        if (
            feed.fetchedAt <= 0 ||
            feed.page < 1 ||
            feed.lastPage < feed.page ||
            posts.size > MAX_CACHED_POSTS ||
            posts.distinctBy { post -> post.postId }.size != posts.size ||
            posts.any { post ->
                post.postId.length !in 1..64 ||
                    post.authorName.length !in 1..MAX_AUTHOR_NAME_LENGTH ||
                    post.timeLabel.length > MAX_TIME_LABEL_LENGTH ||
                    post.location.length > MAX_LOCATION_LENGTH ||
                    post.content.length > MAX_CONTENT_LENGTH ||
                    post.baseLikes < 0 ||
                    post.baseComments < 0 ||
                    post.localImagePaths.isNotEmpty() ||
                    post.remoteImageUrls.size > 3 ||
                    post.remoteImageUrls.any { url -> url.length > MAX_REMOTE_IMAGE_URL_LENGTH }
            }
        ) {
            return null
        }
        return feed
    }

    /**
     * In org.json, isNull is true both for an absent key and for JSONObject.NULL, so either case
     * yields null; any other non-integer value throws.
     */
    private fun JSONObject.optionalInt(key: String): Int? =
        if (isNull(key)) null else getInt(key)
}
