package app.safety

import android.content.Context
import app.callbacks.ReportReason
import reports.ReportLauncher

/** Opens the safety centre to report something (target) owned by targetUserId, or for feedback. */
object SafetyCenterLauncher {
    @JvmStatic
    fun open(context: Context, mode: ReportReason, target: String, targetUserId: String) =
        ReportLauncher.openSafetyCenter(context, mode, target, targetUserId)
}
