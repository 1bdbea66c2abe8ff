package app.feed

import account.storage.MigratingSecureStore
import android.content.Context
import android.content.SharedPreferences
import app.chat.PendingConversationRead
import org.json.JSONObject

/**
 * Rules for conversation read marks (peer ids, message ids, pending requests), and the per-account
 * read cursor kept encrypted in "qinghuan_conversation_read_cursor_v2".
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

    companion object {
        /** Decimal message ids without a leading zero. */
        val MESSAGE_ID_PATTERN = Regex("[1-9][0-9]{0,9}")
        private val USER_ID_PATTERN = Regex("[1-9][0-9]{0,18}")
        private val REQUEST_ID_PATTERN = Regex("[A-Za-z0-9_-]{8,64}")

        fun isValidUserId(value: String): Boolean = USER_ID_PATTERN.matches(value)

        fun isValidPending(pending: PendingConversationRead): Boolean =
            REQUEST_ID_PATTERN.matches(pending.requestId) &&
                isValidUserId(pending.peerUserId) &&
                MESSAGE_ID_PATTERN.matches(pending.throughMessageId) &&
                pending.throughMessageId.toLong() <= 4294967295L
    }
}
