package app.glide

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Gives back a persisted read grant on a picked document once the app no longer keeps it. */
object UriPermissions {
    @JvmStatic
    fun release(context: Context, uri: Uri) {
        runCatching {
            context.contentResolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
