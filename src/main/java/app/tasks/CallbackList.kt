/*
 * When the process behind a registered callback dies, removes the entry keyed by that callback's
 * Int cookie from the service's b.
 */
package app.tasks

import android.os.IInterface
import android.os.RemoteCallbackList
import androidx.room.MultiInstanceInvalidationService

class CallbackList(val service: MultiInstanceInvalidationService) : RemoteCallbackList<IInterface>() {
    override fun onCallbackDied(callback: IInterface, cookie: Any?) {
        callback as ConnectionSpecs
        service.b.remove(cookie as Int)
    }
}
