package reports

import android.content.Context
import android.content.Intent
import app.callbacks.ReportReason
import com.obdavio.qinghuan.safety.SafetyCenterActivity

/** Opens the safety centre in a mode, with what is reported and its owner. */
object ReportLauncher {
    @JvmStatic
    fun openSafetyCenter(context: Context, mode: ReportReason, target: String, targetUserId: String) {
        context.startActivity(
            Intent(context, SafetyCenterActivity::class.java)
                .putExtra("mode", mode.name)
                .putExtra("target", target)
                .putExtra("target_user_id", targetUserId)
        )
    }
}
