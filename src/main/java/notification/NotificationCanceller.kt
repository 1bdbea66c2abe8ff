package notification

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/** Cancels posted notifications of the app by id and tag. */
class NotificationCanceller(context: Context) {
    private val manager = NotificationManagerCompat.from(context)

    fun cancel(id: Int, tag: String?) {
        manager.cancel(tag, id)
    }
}
