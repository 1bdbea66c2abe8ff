/*
 * Persists pending dismiss and restore requests per account, so a reply can be checked or the
 * request sent again. It gives a MigratingSecureStore JSON encode and decode functions, which
 * treat a blank label as invalid. It also gives readers and cleaners for the older flat per-user
 * preference keys. A record holds a version, an action and the requestId, and a dismiss record
 * also holds forumId and dismissed.
 */
package app.feed

import account.storage.MigratingSecureStore
import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

internal class DynamicDismissStore(context: Context) {
    val store = MigratingSecureStore(
        context = context,
        preferencesName = "qinghuan_pending_dynamic_dismiss_v2",
        legacyPreferencesName = "qinghuan_pending_dynamic_dismiss_v1",
        keyPurpose = "dynamic_dismiss",
        encode = ::encode,
        decode = ::decode,
        valid = { it.label.isNotBlank() },
        readLegacy = ::readLegacy,
        clearLegacy = ::clearLegacy
    )

    private fun encode(value: PendingDynamicDismiss): ByteArray {
        // The label is written as requestId, so the request id round-trips for both record types.
        val json = JSONObject().put("version", 1).put("requestId", value.label)
        if (value is DismissRequestKey) {
            json.put("action", "dismiss").put("forumId", value.forumId)
                .put("dismissed", value.dismissed)
        } else {
            json.put("action", "restore")
        }
        return json.toString().toByteArray(Charsets.UTF_8)
    }

    private fun decode(bytes: ByteArray): PendingDynamicDismiss {
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        val requestId = json.getString("requestId")
        // The record type is chosen by whether forumId is present, not by the action field. If
        // forumId is present without dismissed, getBoolean throws a JSONException.
        return if (json.has("forumId")) {
            DismissRequestKey(
                requestId = requestId,
                forumId = json.getString("forumId"),
                dismissed = json.getBoolean("dismissed")
            )
        } else {
            RestoreAll(requestId)
        }
    }

    private fun readLegacy(
        preferences: SharedPreferences,
        userId: Long
    ): PendingDynamicDismiss? {
        // Legacy keys look like "42_request", "42_forum" and "42_dismissed". Without a request key
        // nothing is pending. A request without a forum key is a restore-all. A missing dismissed
        // key reads as false.
        val requestId = preferences.getString(buildKey(userId, "request"), null) ?: return null
        val forumId = preferences.getString(buildKey(userId, "forum"), null) ?: return RestoreAll(requestId)
        return DismissRequestKey(
            requestId = requestId,
            forumId = forumId,
            dismissed = preferences.getBoolean(buildKey(userId, "dismissed"), false)
        )
    }

    private fun clearLegacy(
        preferences: SharedPreferences,
        userId: Long
    ): Boolean {
        // For user 42 the prefix is "42_". User 4's prefix "4_" cannot match those keys, because
        // the second character differs. commit writes synchronously and returns whether the write
        // succeeded.
        val prefix = buildKey(userId, "")
        val clear = preferences.edit()
        preferences.all.keys.filter { it.startsWith(prefix) }.forEach { clear.remove(it) }
        return clear.commit()
    }

    companion object {
        /** The exact keys of a stored dismiss ("set") record and of a restore record. */
        val setKeys = setOf("version", "action", "requestId", "forumId", "dismissed")
        val restoreKeys = setOf("version", "action", "requestId")

        /**
         * For example, buildKey(42, "forum") gives "42_forum".
         */
        fun buildKey(userId: Long, suffix: String): String = "${userId}_$suffix"

        val keyList = listOf("action", "request", "forum", "dismissed")
        val fullKeySet = setOf("version", "action", "requestId", "forumId", "dismissed")
        val basicKeySet = setOf("version", "action", "requestId")
    }
}
