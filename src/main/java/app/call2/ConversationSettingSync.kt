package app.call2

import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RealtimeCall

/**
 * Reply to a status poll (StatusRunnable) or a media heartbeat (HeartbeatRunnable). The reply is
 * applied only while its request slot, its epoch and the call are still current; the poll then
 * goes on while the call lasts.
 */
class ConversationSettingSync private constructor(
    private val controller: RealtimeCallController,
    private val version: Long,
    private val epoch: Long,
    private val roomId: String,
    private val observedCallEpoch: Long,
    private val listener: CallListener,
    private val heartbeat: HeartbeatRunnable?,
    private val status: StatusRunnable?,
) : Function1<ApiResult<RealtimeCall>, Unit> {

    /** Heartbeat form: the listener comes before the runnable. */
    constructor(
        controller: RealtimeCallController, version: Long, mediaEpoch: Long, roomId: String,
        observedCallEpoch: Long, listener: CallListener, runnable: HeartbeatRunnable,
    ) : this(controller, version, mediaEpoch, roomId, observedCallEpoch, listener, runnable, null)

    /** Status form: the runnable comes before the listener. */
    constructor(
        controller: RealtimeCallController, version: Long, cancelEpoch: Long, roomId: String,
        observedCallEpoch: Long, runnable: StatusRunnable, listener: CallListener,
    ) : this(controller, version, cancelEpoch, roomId, observedCallEpoch, listener, null, runnable)

    override fun invoke(result: ApiResult<RealtimeCall>) {
        val slot = if (heartbeat != null) controller.heartbeatSlot else controller.actionRequest
        if (!slot.complete(version)) return
        if (!controller.isActiveCall(observedCallEpoch, roomId)) return
        val currentEpoch = if (heartbeat != null) controller.mediaEpoch else controller.cancelEpoch
        if (epoch != currentEpoch) return
        when (result) {
            is ApiResult.Success -> {
                if (!controller.applyRecoveredCall(result.value)) return
            }
            is ApiResult.Failure -> {
                val failure = RealtimeCallController.classifyFailure(result.error)
                if (failure != null) {
                    controller.release()
                    listener.onState(failure)
                    return
                }
                listener.onRoomError(result.error.userMessage)
            }
        }
        if (heartbeat != null) controller.scheduleCreateTimeout() else controller.scheduleActionTimeout()
    }
}
