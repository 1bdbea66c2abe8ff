/*
 * Turns the signed-in user into a per-account owner hash, opens that account's cache database, and
 * runs message lookups and read markers on one background thread, posting results back to the main
 * thread. Companion helpers store conversations as JSON snapshots and read them back, sort them,
 * and lower unread counts after a local read marker. Every instance method needs a session with a
 * positive user id. Without one, the callback gets null or false at once, on the calling thread.
 */
package chat.cache

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.auth.AuthSessionStore
import com.bumptech.glide.c_2
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase
import com.obdavio.qinghuan.network.RemoteConversation
import com.obdavio.qinghuan.network.RemotePerson
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class ChatCacheStore(context: Context) {
    private val appContext = context.applicationContext
    private val sessionStore = AuthSessionStore(appContext)
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Database work runs on this single thread, so tasks finish in the order they were submitted
     * and never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()
    val busy = AtomicBoolean(false)

    /**
     * Returns null when there is no session, no user, or the user id is zero or negative.
     */
    fun currentAccount(): Account? {
        val userId = sessionStore.loadSession()?.user?.id ?: return null
        if (userId <= 0L) return null
        return Account(ownerHash = c_2.s(userId))
    }

    /**
     * The owner hash picks which per-account database is opened, and the database is looked up
     * again on every call.
     */
    fun database(account: Account): ChatCacheStore2 {
        return ChatCacheDatabase.limitConfig.getDatabase(appContext, account.ownerHash).getCacheStore()
    }

    /**
     * Any exception during the query is turned into null, so the callback cannot tell a missing
     * message from a failed lookup.
     */
    fun findMessage(peerUserId: String, messageId: String, callback: (CachedMessage?) -> Unit) {
        val account = currentAccount() ?: return callback(null)
        executor.execute {
            val message = runCatching {
                database(account).findMessage(account.ownerHash, peerUserId, messageId)
            }.getOrNull()
            mainHandler.post { callback(message) }
        }
    }

    /**
     * Records locally that the conversation with [peerUserId] is read through [messageId], so a
     * later conversation list keeps it read. The callback gets whether it was saved, on the main
     * thread.
     */
    fun markRead(peerUserId: String, messageId: String, callback: (Boolean) -> Unit) {
        val account = currentAccount() ?: return callback(false)
        executor.execute {
            val saved = runCatching {
                val repository = database(account)
                val now = System.currentTimeMillis()
                // An existing record keeps its sync cursors and changes only its two read-marker
                // fields. A new record starts with empty sync state: time 0, no cached ids, and no
                // more pages.
                val record = repository.queryRecord(account.ownerHash, peerUserId)
                    ?.copy(localReadThroughMessageId = messageId, localReadAt = now)
                    ?: CachedConversation(
                        ownerHash = account.ownerHash,
                        peerUserId = peerUserId,
                        latestSyncedAt = 0L,
                        oldestCachedId = null,
                        newestCachedId = null,
                        hasMoreBefore = false,
                        nextBeforeId = null,
                        localReadThroughMessageId = messageId,
                        localReadAt = now
                    )
                // Upsert writes the whole record, so it replaces any saved read marker with this
                // one.
                repository.upsertConversation(record)
                true
            }.getOrDefault(false)
            mainHandler.post { callback(saved) }
        }
    }

    companion object {
        /** Returns the value under [key] when present and not negative, otherwise null. */
        @JvmStatic
        fun optNonNegativeInt(key: String, json: JSONObject): Int? {
            // A missing key or a JSON null gives null. A value that is not a number gives 0 from
            // optInt, so "x" returns 0, -1 returns null and 5 returns 5.
            if (json.has(key) && !json.isNull(key)) {
                val value = json.optInt(key)
                if (value >= 0) {
                    return value
                }
            }
            return null
        }

        @JvmStatic
        fun sortConversations(conversations: List<RemoteConversation>): List<RemoteConversation> {
            return conversations.sortedWith(
                compareByDescending<RemoteConversation> { it.pinned }.thenByDescending { it.lastTimeSeconds },
            )
        }

        @JvmStatic
        fun conversationToJson(conversation: RemoteConversation): String {
            val json = JSONObject()
            val person = conversation.person
            val personJson = JSONObject()
            personJson.put("id", person.id)
            personJson.put("nickname", person.name)
            personJson.put("age", person.age)
            personJson.put("city", person.city)
            personJson.put("bio", person.bio)
            personJson.put("avatar", person.avatarUrl)
            personJson.put("online", person.online)
            personJson.put("featured", person.featured)
            personJson.put("gender", person.gender)
            personJson.put("message_charge", person.messageCharge)
            personJson.put("voice_charge", person.voiceCharge)
            personJson.put("video_charge", person.videoCharge)
            json.put("person", personJson)
            json.put("remark_name", conversation.remarkName)
            json.put("muted", conversation.muted)
            json.put("pinned", conversation.pinned)
            json.put("last_content", conversation.lastContent)
            json.put("last_time", conversation.lastTimeSeconds)
            json.put("last_time_label", conversation.lastTimeLabel)
            json.put("msg_type", conversation.messageType)
            json.put("message_status", conversation.messageStatus)
            json.put("last_message_id", conversation.lastMessageId)
            json.put("unread_count", conversation.unreadCount)
            json.put("is_close_friend", conversation.isCloseFriend)
            json.put("last_from_me", conversation.lastFromMe)
            return json.toString()
        }

        @JvmStatic
        fun parseConversation(json: JSONObject): RemoteConversation {
            // getJSONObject throws when "person" is missing. conversationFromCache catches that
            // and returns null.
            val personJson = json.getJSONObject("person")
            val person = RemotePerson(
                personJson.optString("id"),
                personJson.optString("nickname").ifBlank { "\u6e05\u6b22\u7528\u6237" },
                personJson.optInt("age"),
                personJson.optString("city"),
                personJson.optString("bio"),
                personJson.optString("avatar"),
                personJson.optBoolean("online"),
                personJson.optBoolean("featured"),
                messageCharge = optNonNegativeInt("message_charge", personJson),
                voiceCharge = optNonNegativeInt("voice_charge", personJson),
                videoCharge = optNonNegativeInt("video_charge", personJson),
                gender = personJson.optString("gender"),
            )
            return RemoteConversation(
                person,
                json.optString("remark_name"),
                json.optBoolean("muted"),
                json.optBoolean("pinned"),
                json.optString("last_content"),
                json.optLong("last_time"),
                json.optString("last_time_label"),
                json.optString("msg_type"),
                json.optString("message_status"),
                json.optString("last_message_id"),
                json.optInt("unread_count").coerceAtLeast(0),
                json.optBoolean("is_close_friend"),
                json.optBoolean("last_from_me"),
            )
        }

        /** Restores the cached conversation snapshot; null when it is missing or unreadable. */
        @JvmStatic
        fun conversationFromCache(cached: CachedConversation): RemoteConversation? {
            // A blank snapshot returns null without parsing. Malformed JSON or a missing person
            // object also returns null.
            val raw = cached.conversationJson.takeUnless { it.isBlank() } ?: return null
            return runCatching { parseConversation(JSONObject(raw)) }.getOrNull()
        }

        @JvmStatic
        fun applyReadThrough(conversation: RemoteConversation, readThroughMessageId: String): RemoteConversation {
            val lastMessageId = conversation.lastMessageId
            val unread = conversation.unreadCount.coerceAtLeast(0)
            // Once everything up to readThroughMessageId is read, at most the newest message stays unread.
            val remaining = if (unread != 0 && readThroughMessageId.isNotBlank()) {
                // When both ids parse as numbers they are compared as numbers, so lastMessageId
                // "120" against readThroughMessageId "118" leaves 1 unread and "120" against "120"
                // leaves 0. If either id is not a number, any difference counts as newer.
                val lastId = lastMessageId.toLongOrNull()
                val readId = readThroughMessageId.toLongOrNull()
                val newerThanRead = if (lastId != null && readId != null) {
                    lastId > readId
                } else {
                    lastMessageId != readThroughMessageId
                }
                if (newerThanRead) 1 else 0
            } else {
                // With no unread messages or a blank marker the clamped count is kept, so a stored
                // -3 becomes 0.
                unread
            }
            // The same instance comes back when the count does not change, and a copy is made only
            // when the count changes.
            if (remaining == conversation.unreadCount) return conversation
            return conversation.copy(unreadCount = remaining)
        }
    }
}
