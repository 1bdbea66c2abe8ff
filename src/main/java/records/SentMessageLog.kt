package records

import android.content.Context
import org.json.JSONObject

/**
 * The user's own messages as the server confirmed them, the newest per peer, in
 * "qinghuan_sent_messages_v1" (peer id -> message id and content).
 */
class SentMessageLog(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("qinghuan_sent_messages_v1", Context.MODE_PRIVATE)

    fun record(peerUserId: String, messageId: String, content: String) {
        val json = JSONObject().put("message_id", messageId).put("content", content)
        prefs.edit().putString(peerUserId, json.toString()).apply()
    }
}
