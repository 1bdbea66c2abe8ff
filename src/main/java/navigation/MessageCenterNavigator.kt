package navigation

import android.content.Context
import android.content.Intent
import com.obdavio.qinghuan.messages.MessageCenterActivity
import messages.inbox.MessageCategory

/** Opens the message centre on a category and tab ("review" or "notice"). */
object MessageCenterNavigator {
    @JvmStatic
    fun open(context: Context, category: MessageCategory, tab: String) {
        context.startActivity(
            Intent(context, MessageCenterActivity::class.java)
                .putExtra("category", category.name)
                .putExtra("tab", tab)
        )
    }
}
