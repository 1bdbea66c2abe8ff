/*
 * Relays connection events for one prepared realtime call to its RealtimeCallController, tagged
 * with the generation captured when the updater was built. Each handler first asks the controller
 * whether that generation and room id are still the active call and returns early if not, so
 * events from a replaced call leave controller state untouched.
 */
package app.realtime2

import app.call2.RealtimeCallController
import com.obdavio.qinghuan.network.PreparedRealtimeCall

class CallStateUpdater {
    val preparedCall: Any
    var generation: Long = 0
    var owner: Any? = null

    constructor(
        owner: RealtimeCallController,
        preparedCall: PreparedRealtimeCall,
        generation: Long,
    ) {
        this.owner = owner
        this.preparedCall = preparedCall
        this.generation = generation
    }

    constructor(preparedCall: String) {
        this.preparedCall = preparedCall
    }

    fun onCallClosed() {
        with((owner as RealtimeCallController)) {
            val call = this@CallStateUpdater.preparedCall as PreparedRealtimeCall
            var id: String = call.call.roomId
            if (!this.isActiveCall(this@CallStateUpdater.generation, id)) {
                return
            }

            this.mediaRequested = false
            this.logger.stopMedia()
            this.scheduleCreateTimeout()
        }
    }

    fun onCallConnected() {
        val controller = owner as RealtimeCallController
        val call = preparedCall as PreparedRealtimeCall
        val id = call.call.roomId
        val gen = generation
        if (!controller.isActiveCall(gen, id)) {
            return
        }

        controller.peerReady = true
        controller.scheduleCreateTimeout()
        if (controller.mediaRequested) {
            controller.logger.startMedia()
        }

        if (controller.localReady || controller.remoteReady) {
            return
        }

        val current = controller.currentCall ?: return
        // Example: with gen 3, callEpoch 3 and matching room ids, remoteReady becomes true and
        // onNetworkRestored(0, roomId, 3) runs once; any other epoch skips it.
        val shouldTrigger = gen == controller.callEpoch && current.roomId == call.call.roomId

        if (shouldTrigger) {
            controller.remoteReady = true
            controller.onNetworkRestored(0, current.roomId, gen)
        }
    }
}
