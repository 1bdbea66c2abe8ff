package avatar

import android.widget.ImageView
import app.auth.AuthSessionStore
import app.feed.ImageLoader
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.main.MainActivity

/** Shows the signed-in user's own avatar (the dynamic feed's own posts). */
object AvatarBinder {
    fun bindOwnAvatar(activity: MainActivity, view: ImageView) {
        val avatar = AuthSessionStore(activity).loadSession()?.user?.avatar.orEmpty()
        ImageLoader.loadRemoteImage(activity, view, avatar, R.drawable.qinghuan_app_logo)
    }
}
