package listing

import android.content.Context
import android.content.Intent
import app.social.ListMode
import com.obdavio.qinghuan.social.SocialUserListActivity

/** Opens the following / fans / visitors list; the mode's ordinal travels in the "mode" extra, as the screen reads it. */
object UserListNavigator {
    @JvmStatic
    fun open(context: Context, mode: ListMode) {
        context.startActivity(Intent(context, SocialUserListActivity::class.java).putExtra("mode", mode.ordinal))
    }
}
