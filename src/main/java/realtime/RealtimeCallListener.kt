package realtime

import app.call2.CallAction
import app.call2.EndReason
import com.obdavio.qinghuan.network.RealtimeCall

/** Told of each step of a realtime call, from connecting to its end. */
interface RealtimeCallListener {
    fun onConnecting()
    fun onConnected()
    fun onReconnecting()
    fun onReconnected()
    fun onWarning(message: String)
    fun onMessage(message: String)
    fun onFailure(failure: CallFailure)
    fun onCallStarted(call: RealtimeCall)
    fun onCallUpdated(call: RealtimeCall)
    fun onAction(action: CallAction, call: RealtimeCall)
    fun onEnded(reason: EndReason)
    fun onClosed()
}
