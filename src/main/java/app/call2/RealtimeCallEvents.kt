package app.call2

import com.obdavio.qinghuan.network.RealtimeCall

/**
 * The call screen's listener as the controller, the media listener and the request callbacks
 * report to it; the media events are named after what happened in the room.
 */
class RealtimeCallEvents(private val listener: CallListener) : CallListener by listener {
    /** The server's view of the call changed. */
    fun record(call: RealtimeCall) = listener.onCallEnded(call)

    /** The local user entered the media room. */
    fun onRoomEntered() = listener.onConnected()

    /** The peer entered the media room. */
    fun onRemoteUserEntered() = listener.onConnected()

    /** The peer left the media room. */
    fun onCallRefresh() = listener.onReconnecting()

    /** The connection came back while the peer's media was there. */
    fun getCallMode() = listener.onAccepted()

    /** The peer's media arrived while the local media was up. */
    fun startMedia() = listener.onAccepted()

    /** The media connection was lost. */
    fun stopMedia() = listener.onReconnecting()

    fun showFailure(info: CallErrorInfo) = listener.onState(info)

    fun showStatus(message: String) = listener.onRoomError(message)
}
