package app.call2

import android.os.Looper
import com.obdavio.qinghuan.call.CallForegroundService

/**
 * Told by CallServiceRegistry.reportTerminal when the call the service holds has ended: the
 * service stops if it still holds that room for that owner. Runs on the main thread.
 */
class CallFailureCallback(
    private val service: CallForegroundService,
    private val roomId: String,
    private val ownerUserId: String,
    private val kind: Int,
) : Function0<Unit> {
    override fun invoke() {
        val stop = Runnable {
            if (service.roomId == roomId && service.ownerUserId == ownerUserId) service.stopSelf()
        }
        if (Looper.myLooper() == Looper.getMainLooper()) stop.run() else service.mainHandler.post(stop)
    }
}
