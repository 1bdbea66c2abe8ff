package callsession

import android.os.Handler
import app.call2.RealtimeCallController

/**
 * A realtime call kept alive by the call foreground service after its screen let go of it.
 */
class ServiceOwnedRealtimeCall(val controller: RealtimeCallController) {
    /** The call's main thread, where the end runs. */
    val mainHandler: Handler get() = controller.handler

    /** Ends the call: media stops, the server is told, and the controller is released. */
    fun hangUp() {
        controller.hangUp()
        controller.release()
    }
}
