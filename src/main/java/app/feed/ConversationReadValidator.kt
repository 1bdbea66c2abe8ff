package app.feed

import account.storage.MigratingSecureStore
import android.content.Context
import android.content.SharedPreferences
import app.chat.PendingConversationRead
import org.json.JSONObject

/**
 * The per-account conversation read cursor, kept encrypted in "qinghuan_conversation_read_cursor_v2".
 */
internal class ConversationReadValidator(context: Context) {
    val store = MigratingSecureStore(
        context,
        "qinghuan_conversation_read_cursor_v2",
        "qinghuan_conversation_read_cursor_v1",
        "conversation_cursor",
        ::encode,
        ::decode,
        ::isValidPending,
        { _: SharedPreferences, _: Long -> null },
        { _: SharedPreferences, _: Long -> true },
    )

    private fun encode(value: PendingConversationRead): ByteArray = JSONObject()
        .put("requestId", value.requestId)
        .put("peerUserId", value.peerUserId)
        .put("throughMessageId", value.throughMessageId)
        .toString().toByteArray(Charsets.UTF_8)

    private fun decode(bytes: ByteArray): PendingConversationRead {
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        return PendingConversationRead(json.getString("requestId"), json.getString("peerUserId"), json.getString("throughMessageId"))
    }

    /** Request ids up to 64 of [A-Za-z0-9_-], positive decimal peer and message ids. */
    private fun isValidPending(pending: PendingConversationRead): Boolean =
        Regex("[A-Za-z0-9_-]{8,64}").matches(pending.requestId) &&
            Regex("[1-9][0-9]{0,18}").matches(pending.peerUserId) &&
            Regex("[1-9][0-9]{0,9}").matches(pending.throughMessageId) &&
            pending.throughMessageId.toLong() <= 4294967295L
}
