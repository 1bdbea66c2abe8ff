package app.call2

import androidx.lifecycle.ViewModel

/** Keeps the call's controller across configuration changes of the call screen. */
class RealtimeCallViewModel : ViewModel() {
    var controller: RealtimeCallController? = null

    /** A call the foreground service holds outlives the screen. */
    override fun onCleared() {
        val held = controller
        val serviceOwned = synchronized(CallServiceRegistry) {
            val entry = CallServiceRegistry.current
            entry != null && entry.runtime === held && entry.state == CallEntryState.SERVICE_OWNED
        }
        if (!serviceOwned) held?.release()
        controller = null
    }
}
