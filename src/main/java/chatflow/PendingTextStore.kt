package chatflow

import android.content.Context
import app.chat.PendingText
import org.json.JSONObject

/**
 * Unsettled text sends, one per owner and peer, in "qinghuan_pending_text_v1". A record is the
 * key of one owner and peer; ids that are not positive decimal numbers have no record.
 */
class PendingTextStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("qinghuan_pending_text_v1", Context.MODE_PRIVATE)

    fun load(record: String): PendingText? = runCatching {
        val json = JSONObject(prefs.getString(record, null) ?: return null)
        PendingText(json.getString("request_id"), json.getString("text"))
    }.getOrNull()

    fun savePending(record: String, pending: PendingText): Boolean = runCatching {
        val json = JSONObject().put("request_id", pending.requestId).put("text", pending.message)
        prefs.edit().putString(record, json.toString()).commit()
    }.getOrDefault(false)

    fun clear(record: String) {
        prefs.edit().remove(record).commit()
    }

    companion object {
        @JvmField
        val LOCK = Any()

        private val ID = Regex("[1-9][0-9]*")

        @JvmStatic
        fun recordFor(ownerUserId: String, targetUserId: String): String? =
            if (ID.matches(ownerUserId) && ID.matches(targetUserId)) "$ownerUserId:$targetUserId" else null
    }
}
