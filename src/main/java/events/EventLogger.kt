package events

import android.content.Context
import android.os.Build
import app.social.ListMode
import listing.UserListNavigator

object EventLogger {
    /** Opens the following / fans / visitors list. */
    @JvmStatic
    fun openUserList(context: Context, mode: ListMode) = UserListNavigator.open(context, mode)

    /** Scoped storage (Android 10+) keeps pictures in the app's own external folder. */
    @JvmStatic
    fun useAppSpecificStorage(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
