package device.id

import android.content.Context
import android.content.Intent
import app.callbacks.ReportReason
import com.obdavio.qinghuan.messages.MessageCenterActivity
import com.obdavio.qinghuan.safety.SafetyCenterActivity
import messages.inbox.MessageCategory

/** Starts the safety centre and the message centre with the extras those screens read. */
object DeviceIdProvider {
    /** mode is the ReportReason name; target is what is reported, targetUserId its owner. */
    @JvmStatic
    fun startSafetyCenter(context: Context, mode: ReportReason, target: String, targetUserId: String) {
        context.startActivity(
            Intent(context, SafetyCenterActivity::class.java)
                .putExtra("mode", mode.name)
                .putExtra("target", target)
                .putExtra("target_user_id", targetUserId)
        )
    }

    @JvmStatic
    fun openSafetyCenter(context: Context, mode: ReportReason, target: String, targetUserId: String) {
        startSafetyCenter(context, mode, target, targetUserId)
    }

    /** tab is "review" or "notice". */
    @JvmStatic
    fun startMessageCenter(context: Context, category: MessageCategory, tab: String) {
        context.startActivity(
            Intent(context, MessageCenterActivity::class.java)
                .putExtra("category", category.name)
                .putExtra("tab", tab)
        )
    }
}
