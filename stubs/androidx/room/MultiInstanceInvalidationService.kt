// Stand-in for Room's MultiInstanceInvalidationService (room-runtime is not on the class path): the
// service that relays table invalidations between database instances, with the field names the
// app's obfuscated binder (app.tasks.InvalidationBinder) and callback list use.
package androidx.room

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.tasks.CallbackList
import app.tasks.InvalidationBinder

class MultiInstanceInvalidationService : Service() {
    /** The last client id handed out. */
    @JvmField var a: Int = 0

    /** Client id to database name. */
    @JvmField val b: MutableMap<Int, String> = LinkedHashMap()

    /** The registered invalidation callbacks. */
    @JvmField val c: CallbackList = CallbackList(this)

    private val binder = InvalidationBinder(this)

    override fun onBind(intent: Intent): IBinder = binder
}
