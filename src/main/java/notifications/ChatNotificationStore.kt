package notifications

import android.content.Context

/** Chat notifications still shown, per peer, kept in "qinghuan_chat_notifications_v1". */
class ChatNotificationStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("qinghuan_chat_notifications_v1", Context.MODE_PRIVATE)

    /** The peer's conversation was opened: its pending notifications are forgotten. */
    fun clearPerson(personId: String) {
        prefs.edit().remove(personId).apply()
    }
}
