package app.feed

import app.bits.UserCredentials
import android.view.View
import androidx.lifecycle.Lifecycle
import com.obdavio.qinghuan.main.MainActivity
import app.auth.SessionStore
import app.call2.PendingRealtimeState

/**
 * Kind 0 ticks the countdown, 1 polls for a pending realtime call and any other kind sends the
 * heartbeat.
 */
class MainTimerTask(
  private val activity: MainActivity,
  private val kind: Int,
) : Runnable {
  override fun run() {
    when (kind) {
      0 -> {
        activity.updateCountdown()
        // Reschedules every second only while the countdown is visible; hiding it stops the ticks.
        if (activity.binding.countdownView.visibility == View.VISIBLE) {
          activity.countdownHandler.postDelayed(this, 1000L)
        }
      }

      1 -> {
        val scope = activity.realtimeSlot
        // Skips this poll when not resumed, already requesting or paused.
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
          !activity.realtimeRequestInFlight && !activity.realtimePaused
        ) {
          if (!activity.hasRealtimeSession && activity.realtimeSessionId.isBlank()) {
            val signal = SessionStore(activity)
            val state = signal.currentSession()
            // A non-positive user id counts as signed out.
            val record = state?.user?.id?.takeIf { it > 0L }
            if (state == null || record == null) {
              // No signed-in user: stop polling.
              activity.realtimeHandler.removeCallbacks(activity.realtimeCheck)
            } else {
              val recordId = record
              val recordToken = state.token
              val signature = UserCredentials(recordId, recordToken)
              val realtimeState = activity.realtimeStates().stateFor(recordId)
              val callId = (realtimeState as? PendingRealtimeState)?.callId
              // Set before the request so later ticks skip while it is pending.
              activity.realtimeRequestInFlight = true
              val slot = scope.begin()
              scope.attach(
                slot,
                activity.api().pendingRealtimeCall(
                  callId,
                  RealtimeCallCallback(
                    activity,
                    slot,
                    signature,
                    signal,
                    null,
                    recordId,
                    realtimeState,
                    callId
                  )
                )
              )
            }
          } else {
            // An existing session is resumed instead of polled for.
            activity.resumeRealtimeSession()
          }
        }
      }

      else -> {
        val scope = activity.heartbeatSlot
        if (activity.heartbeatRunning) {
          val slot = scope.begin()
          val call = activity.api().onlineHeartbeat(MainRequestCallback(activity, slot, 2))
          scope.attach(slot, call)
          // The next beat runs after 60 s; clearing heartbeatRunning ends the cycle.
          activity.heartbeatHandler.postDelayed(this, 60000L)
        }
      }
    }
  }
}
