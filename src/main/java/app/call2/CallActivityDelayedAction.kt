/*
 * Runs delayed call-screen steps posted to the main handler, with the action code picking the
 * step. Each state-changing step re-checks callState first, so a runnable that fires after the
 * call has moved on does nothing. Action 1 moves RINGING to CONNECTING and schedules action 6
 * after 750 ms, which completes CONNECTING to CONNECTED. Action 2 fans out connection rechecks.
 */
package app.call2

import sollatix.SollatixRepository
import com.obdavio.qinghuan.call.CallActivity

/** CallActivity 的延迟任务，action 决定执行哪一项。 */
class CallActivityDelayedAction(val activity: CallActivity, val action: Int) : Runnable {

    override fun run() {
        when (action) {
            0 -> {
            // 视频通话接通后自动隐藏控制栏
            if (activity.callState == CallState.CONNECTED && activity.callMode() == CallMode.VIDEO) {
                activity.controlsVisible = false; activity.updateUi()
            }
        }

            1 -> {
            if (activity.callState == CallState.RINGING) {
                // Chains to action 6, which connects only if the state is still CONNECTING 750 ms
                // later.
                activity.callState = CallState.CONNECTING; activity.updateUi(); activity.mainHandler.postDelayed(CallActivityDelayedAction(activity, 6), 750)
            }
        }

            2 -> {
            // Every recheck is posted at once, so each delay is measured from now rather than from
            // the previous recheck.
            for (delay in CallActivity.RETRY_DELAYS_MS) { activity.mainHandler.postDelayed(CallActivityDelayedAction(activity, 7), delay) }
        }

            3 -> activity.checkTimeout()
            4 -> activity.hangUp()
            5 -> if (activity.callState == CallState.INCOMING) { activity.hangUp() }
            6 -> {
            if (activity.callState == CallState.CONNECTING) {
                // The connection is recorded in the repository before the UI update and the timers
                // start.
                activity.callState = CallState.CONNECTED; SollatixRepository.markConnected(activity.sessionStore); activity.updateUi(); activity.startDurationTimer(); activity.scheduleConnectedChecks()
                }
            }
            // Skipped when rechecks are disabled or the call is no longer connected.
            7 -> if (activity.recheckEnabled && activity.callState == CallState.CONNECTED) { activity.recheckConnection() }
            8 -> if (activity.callState == CallState.CONNECTING) {
                activity.callState = CallState.CONNECTED; SollatixRepository.markConnected(activity.sessionStore); activity.updateUi(); activity.startDurationTimer(); activity.scheduleConnectedChecks()
            }
            else -> activity.exitCall()
        }
    }
}
