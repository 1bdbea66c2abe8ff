package app.call2

import android.content.Context
import com.obdavio.qinghuan.network.RealtimeCall
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Realtime call hand-offs: [pool] holds the latest pending call intent (by call id, bound to the
 * session it arrived for), [pendingLaunches] the calls whose CallActivity launch is under way.
 */
object ObjectPool {
    val pool: MutableMap<String, CallIntentEntry> = ConcurrentHashMap()
    val pendingLaunches: MutableMap<String, RealtimeCall> = ConcurrentHashMap()

    /** Registers a launch of call and returns its launch id; null for a call without a room. */
    fun getInstance(context: Context, call: RealtimeCall): String? {
        if (call.roomId.isBlank()) return null
        val launchId = UUID.randomUUID().toString()
        pendingLaunches[launchId] = call
        return launchId
    }
}
