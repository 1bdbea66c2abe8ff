// Obfuscated name of androidx.core's NotificationManagerCompat (R8), as far as the app uses it:
// cancelling a posted notification by id and tag.
package compat

import android.content.Context
import androidx.core.app.NotificationManagerCompat

class NotificationCanceller(context: Context) {
    private val manager = NotificationManagerCompat.from(context)

    fun cancel(id: Int, tag: String?) = manager.cancel(tag, id)
}
