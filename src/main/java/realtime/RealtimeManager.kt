package realtime

import android.os.Handler
import android.os.Looper
import app.realtime.MessageArrived
import app.realtime.RealtimeEvent
import app.tasks.TaskRunnable
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient

/**
 * The main screen's realtime feed while the IM channel is not there: polls the conversation list
 * every [POLL_INTERVAL_MS] and turns a new incoming last message into a [MessageArrived] event for
 * the main screen and the registered observers. Events seen while suspended wait in [pendingEvents].
 */
class RealtimeManager(private val activity: MainActivity) {
    val handler = Handler(Looper.getMainLooper())
    var started = false
    val observers = LinkedHashSet<(RealtimeEvent) -> Unit>()
    val pendingEvents = ArrayDeque<RealtimeEvent>()
    private val apiClient = QinghuanApiClient(activity)
    /** Last message id per peer at the previous poll; null until the first poll answered. */
    private var lastSeen: Map<String, String>? = null

    val pollTask: Runnable = Runnable { poll() }

    private fun poll() {
        if (!started) return
        apiClient.conversations { result ->
            if (result is ApiResult.Success) {
                val current = result.value.conversations.associate { it.person.id to it.lastMessageId }
                val previous = lastSeen
                lastSeen = current
                if (previous != null) {
                    result.value.conversations
                        .filter { !it.lastFromMe && it.lastMessageId.isNotBlank() && previous[it.person.id] != it.lastMessageId }
                        .forEach { pendingEvents.addLast(MessageArrived(it.person.id)) }
                }
            }
            if (started) {
                dispatchPending()
                handler.postDelayed(pollTask, POLL_INTERVAL_MS)
            }
        }
    }

    private fun dispatchPending() {
        while (pendingEvents.isNotEmpty()) {
            val event = pendingEvents.removeFirst()
            handler.post(TaskRunnable(event, activity, 4))
            observers.toList().forEach { it(event) }
        }
    }

    fun suspendRealtime() {
        started = false
        handler.removeCallbacks(pollTask)
    }

    companion object {
        const val POLL_INTERVAL_MS = 15_000L
    }
}
