/*
 * Loads the signed-in user's avatar URL from the stored session into an image view, with a
 * placeholder picked by the user's gender.
 */
package avatars

import android.content.Context
import android.widget.ImageView
import app.auth.AuthSessionStore
import app.feed.ImageLoader
import app.profile.AvatarPlaceholder
import com.obdavio.qinghuan.R

/** Shows the signed-in user's avatar, or the placeholder for their gender. */
object SelfAvatarLoader {
    @JvmStatic
    fun load(context: Context, view: ImageView) {
        val user = AuthSessionStore(context).loadSession()?.user
        // With no session both the URL and the gender are empty or null, and AvatarPlaceholder
        // decides the placeholder from the default drawable alone.
        ImageLoader.loadRemoteImage(
            context,
            view,
            user?.avatar.orEmpty(),
            AvatarPlaceholder.resolveAvatar(R.drawable.remote_photo_placeholder, user?.gender),
        )
    }
}
