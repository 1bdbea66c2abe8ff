package app.notification

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/** Cancels notifications the app posted earlier. */
class NotificationCanceller(context: Context) {
    private val manager = NotificationManagerCompat.from(context.applicationContext)

    fun cancel(id: Int, tag: String?) {
        manager.cancel(tag, id)
    }
}
