package app.chat

import android.content.Context
import android.content.SharedPreferences
import com.bumptech.glide.c_2

/** The account (hashed scope or raw id) and peer a pending text belongs to. */
data class ChatTextKey(val prefix: String, val accountScope: String, val targetUserId: String)

/** A key of the first store version, "<accountId>_<targetUserId>". */
data class LegacyChatTextKey(val accountId: Long, val targetUserId: String)

/**
 * Chat text typed but not yet confirmed as sent, per account and peer, so it survives a restart.
 * Current entries ("qinghuan_pending_chat_text_v2") are "text_<scope>_<peer>" and
 * "request_<scope>_<peer>" with scope the account's folder hash; the first version
 * ("qinghuan_pending_chat_text_v1") kept "<accountId>_<peer>". All access holds [LOCK].
 */
class ChatTextStore(context: Context) {
    private val appContext = context.applicationContext
    val preferences: SharedPreferences =
        appContext.getSharedPreferences("qinghuan_pending_chat_text_v2", Context.MODE_PRIVATE)
    val legacyPreferences: SharedPreferences =
        appContext.getSharedPreferences("qinghuan_pending_chat_text_v1", Context.MODE_PRIVATE)
    val prefs: SharedPreferences get() = preferences

    fun contains(key: String): Boolean = keyPrefixes.any { preferences.contains(it + key) }

    fun hasPendingText(key: String): Boolean = !preferences.getString(TEXT + key, null).isNullOrBlank()

    fun findByKey(key: String): PendingText? {
        val message = preferences.getString(TEXT + key, null)?.takeIf { it.isNotBlank() } ?: return null
        val requestId = preferences.getString(REQUEST + key, null)?.takeIf { it.isNotBlank() } ?: return null
        return PendingText(requestId, message)
    }

    fun remove(key: String): Boolean = removeKeys(preferences, keyPrefixes.map { it + key })

    /** Keeps [pending] under [key] (from [recordFor]) until the server settles it. */
    fun savePending(key: String, pending: PendingText): Boolean =
        preferences.edit().putString(TEXT + key, pending.message).putString(REQUEST + key, pending.requestId).commit()

    /** A parsed entry counts as migrated once no pending text is left under it. */
    fun isMigrated(key: ChatTextKey): Boolean = !hasPendingText(key.accountScope + "_" + key.targetUserId)

    companion object {
        private const val TEXT = "text_"
        private const val REQUEST = "request_"
        val keyPrefixes = listOf(TEXT, REQUEST)

        val LOCK = Any()
        val lock: Any get() = LOCK
        val storeState: Any get() = LOCK

        private val idPattern = Regex("[A-Za-z0-9_-]{1,64}")

        /** "<scope>_<peer>" for a positive owner id and a plain peer id; null otherwise. */
        fun keyFor(ownerUserId: String, targetUserId: String): String? {
            val owner = ownerUserId.trim().toLongOrNull()?.takeIf { it > 0L } ?: return null
            val target = targetUserId.trim().takeIf { idPattern.matches(it) && '_' !in it } ?: return null
            return c_2.s(owner) + "_" + target
        }

        /** The key the sender saves a pending text under: [keyFor]. */
        fun recordFor(ownerUserId: String, targetUserId: String): String? = keyFor(ownerUserId, targetUserId)

        fun parseKey(key: String): ChatTextKey? {
            val prefix = keyPrefixes.firstOrNull { key.startsWith(it) } ?: return null
            val rest = key.removePrefix(prefix)
            val split = rest.lastIndexOf('_')
            if (split <= 0 || split == rest.length - 1) return null
            return ChatTextKey(prefix, rest.substring(0, split), rest.substring(split + 1))
        }

        fun parseLegacyKey(key: String): LegacyChatTextKey? {
            val split = key.indexOf('_')
            if (split <= 0 || split == key.length - 1) return null
            val accountId = key.substring(0, split).toLongOrNull()?.takeIf { it > 0L } ?: return null
            return LegacyChatTextKey(accountId, key.substring(split + 1))
        }

        /** Removes keys with one commit; true when none of them is left. */
        fun removeKeys(preferences: SharedPreferences, keys: Collection<String>): Boolean {
            if (keys.isEmpty()) return true
            return preferences.edit().apply { keys.forEach(::remove) }.commit() && keys.none(preferences::contains)
        }
    }
}
