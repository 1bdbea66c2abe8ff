/*
 * Runs periodic work for MainActivity, chosen by kind. Kind 0 redraws the recovery bar every
 * second while the content layout is visible. Kind 1 is a message refresh tick that runs while the
 * activity is resumed and not busy or paused. With no pending call and no active room, it asks the
 * API for a pending realtime call for the stored signed-in user; otherwise it refreshes call
 * recovery. Other kinds send an online heartbeat every minute while active. Each request goes
 * through begin, then attach, on a request scope.
 */
package app.feed

import session.UserScopedSession
import android.view.View
import androidx.lifecycle.Lifecycle
import com.obdavio.qinghuan.main.MainActivity
import app.auth.AuthSessionStore
import app.call2.Pending

class MainTimerTask(
  private val activity: MainActivity,
  private val kind: Int,
) : Runnable {
  override fun run() {
    when (kind) {
      0 -> {
        activity.renderRecoveryBar()
        // The task reposts itself, so hiding the content layout stops the one-second loop.
        if (activity.binding.contentLayout.visibility == View.VISIBLE) {
          activity.handler.postDelayed(this, 1000L)
        }
      }

      1 -> {
        val scope = activity.messagesRequest
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
          !activity.messagesRefreshBusy && !activity.refreshPaused
        ) {
          if (activity.pendingCall == null && activity.activeRoomId.isBlank()) {
            val signal = AuthSessionStore(activity)
            val state = signal.load()
            // A missing or non-positive user id counts as signed out.
            val record = state?.user?.id?.takeIf { it > 0L }
            if (state == null || record == null) {
              // No signed-in user: stop polling.
              activity.refreshHandler.removeCallbacks(activity.messageRefreshTask)
            } else {
              val recordId = record
              val recordToken = state.token
              val signature = UserScopedSession(recordId, recordToken)
              val realtimeState = activity.pendingStore().snapshot(recordId)
              val callId = (realtimeState as? Pending)?.requestId
              // Set before the request so that later ticks skip until it is cleared again.
              activity.messagesRefreshBusy = true
              // The slot from begin goes to both attach and the callback, which ties the response
              // to this request.
              val slot = scope.begin()
              scope.attach(
                slot,
                activity.apiClient().pendingRealtimeCall(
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
            activity.refreshCallRecovery(false)
          }
        }
      }

      else -> {
        val scope = activity.startupRequest
        if (activity.active) {
          val slot = scope.begin()
          val call = activity.apiClient().onlineHeartbeat(MainActivityCallback(activity, slot, 2))
          scope.attach(slot, call)
          // The next beat runs after 60 s; clearing active ends the cycle.
          activity.pollHandler.postDelayed(this, 60000L)
        }
      }
    }
  }
}
