package app.util3

import android.content.Context
import android.content.Intent
import com.obdavio.qinghuan.chat.ChatActivity

/** Opens the chat with a person. */
object ChatNavigator {
    @JvmStatic
    fun openChat(context: Context, personId: String) {
        context.startActivity(Intent(context, ChatActivity::class.java).putExtra("person_id", personId))
    }
}
