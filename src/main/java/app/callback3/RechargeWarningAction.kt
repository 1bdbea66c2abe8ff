/*
 * Runs one recharge-warning screen action chosen by an integer code. It is a callable that returns
 * a new API client for code 0 and Unit otherwise. Code 1 requests camera permission and 2 finishes
 * the screen. Code 3 shows a consent dialog whose callback re-enters this class with code 5. Code
 * 4 checks the confirmation id and both document images, then starts an upload on the activity's
 * executor. Any other code sends the confirmation request, whose answer goes to
 * RechargeWarningResultHandler with action 0.
 */
package app.callback3

import android.widget.Toast
import app.auth.CryptoUtil
import com.obdavio.qinghuan.assets.RechargeWarningActivity
import com.obdavio.qinghuan.network.QinghuanApiClient
import java.util.UUID

internal class RechargeWarningAction(
    private val activity: RechargeWarningActivity,
    private val action: Int
) : () -> Any {
    override fun invoke(): Any {
        when (action) {
            0 -> return QinghuanApiClient(activity)
            1 -> activity.cameraPermissionLauncher.launch("android.permission.CAMERA")
            2 -> activity.finish()
            3 -> ConsentDialog(activity) { RechargeWarningAction(activity, 5)() }.show()
            4 -> {
                // A blank confirmation id routes the user back through the consent dialog, which
                // leads to the confirm request under code 5.
                if (activity.confirmationId.isBlank()) {
                    ConsentDialog(activity) { RechargeWarningAction(activity, 5)() }.show()
                } else {
                    val front = activity.frontUri
                    if (front == null) {
                        Toast.makeText(activity, "请上传身份证人像面", Toast.LENGTH_SHORT).show()
                    } else {
                        val back = activity.backUri
                        if (back == null) {
                            Toast.makeText(activity, "请上传身份证国徽面", Toast.LENGTH_SHORT).show()
                        } else if (!activity.confirmationId.isBlank() && !activity.isSubmitting) {
                            // Sets the busy and lock flags and redraws before queuing the work, so
                            // the screen shows the lock at once.
                            activity.isSubmitting = true
                            activity.isLocked = true
                            activity.renderContent()
                            // Upload both document images off the main thread.
                            activity.executor.execute(androidx.emoji2.text.l_2(activity, front, back, 14))
                        }
                    }
                }
            }
            else -> {
                // A call made while a submission is in progress is ignored. If collecting device
                // info fails, the busy flag is reset, the screen is redrawn and a long toast is
                // shown.
                if (activity.isSubmitting) return Unit
                activity.isSubmitting = true
                activity.renderContent()
                val device = runCatching {
                    CryptoUtil.collectDeviceInfo(activity)
                }.getOrElse {
                    activity.isSubmitting = false
                    activity.renderContent()
                    Toast.makeText(activity, "设备信息准备失败，请稍后重试", Toast.LENGTH_LONG).show()
                    return Unit
                }
                // The request id is created once and kept in unusedText, so a retry after a
                // failure resends the same id. The success handler clears it.
                activity.apiClient.confirmRechargeWarning(
                    activity.unusedText ?: UUID.randomUUID().toString().also { activity.unusedText = it },
                    "2026-08-11-v1",
                    SharedLazyHolder.sharedLazy.value as String?,
                    device.appVersion,
                    device.deviceName,
                    RechargeWarningResultHandler(activity, 0)
                )
            }
        }
        return Unit
    }
}
