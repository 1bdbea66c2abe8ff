package app.web

import app.actions.SpeedMatchState
import app.callbacks.SafetyEventController
import com.obdavio.qinghuan.match.SpeedMatchActivity

/**
 * A Runnable for several owners, chosen by kind: 19 ticks SpeedMatchActivity's elapsed seconds
 * once a second while it is matching; 29 hides SafetyEventController's event dialog.
 */
class TaskDispatcher(private val owner: Any, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            19 -> {
                val activity = owner as SpeedMatchActivity
                if (activity.isFinishing || activity.isDestroyed || activity.phase != SpeedMatchState.MATCHING) return
                activity.elapsedSeconds += 1
                activity.refreshViews()
                activity.mainHandler.postDelayed(this, 1_000)
            }
            else -> {
                val controller = owner as SafetyEventController
                controller.dialog?.dismiss()
                controller.dialog = null
            }
        }
    }
}
