/*
 * The target is held as Any and cast according to mode when run() executes, so a target that does
 * not match its mode throws ClassCastException. The object only carries one boolean to the right
 * receiver and does no thread switching itself. Its effects in modes 0, 2 and 3 touch views,
 * toasts or activity fields, so those modes need to run on the main thread.
 */
package app.callback

import android.widget.Toast
import app.events.BooleanResultCallback
import com.obdavio.qinghuan.SplashActivity
import com.obdavio.qinghuan.chat.ChatActivity
import com.obdavio.qinghuan.invite.InvitationPosterActivity

/**
 * 把一个布尔结果投递给 [target]，按 [mode] 分派：
 * 0=海报保存结果提示，1=布尔回调，2=启动页旧数据清理结果，3=聊天页滚动到底部（[flag] 为真时平滑滚动），
 * 其余=[BooleanResultCallback]。
 */
class UiCallback(
    val target: Any,
    val flag: Boolean,
    val mode: Int,
) : Runnable {
    /**
     * Wraps a Kotlin lambda and fixes the mode at 1.
     */
    constructor(callback: (Boolean) -> Unit, flag: Boolean) : this(callback, flag, 1)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (mode) {
            0 -> {
                val activity = target as InvitationPosterActivity
                // No toast is shown once the poster screen is finishing or destroyed.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    Toast.makeText(
                        activity,
                        if (flag) "邀请海报已保存" else "保存失败，请重试",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
            // This is an unchecked cast, and the lambda's return value is ignored.
            1 -> (target as (Boolean) -> Any?).invoke(flag)
            2 -> {
                val activity = target as SplashActivity
                // After every result the cleanup is no longer running; a failed one stays
                // requested and pending, so a tap on the splash screen retries it.
                activity.cacheCleanupStarted = false
                activity.purgeRequested = !flag
                activity.cacheCleanupPending = !flag
                if (flag) {
                    // Only a successful cleanup lets the launch continue.
                    activity.tryScheduleLaunch()
                } else {
                    Toast.makeText(
                        activity,
                        "旧的本机数据尚未安全清理；轻触启动页重试",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
            3 -> {
                val activity = target as ChatActivity
                val height = activity.binding.scrollContent.height
                // 滚动目标取内容高度与底部视图下沿中的较大者
                val bottom = height.coerceAtLeast(activity.binding.bottomAnchor.bottom)
                // For example, with content height 1200 and the anchor's bottom at 1350 the target
                // is 1350. The flag picks animated or immediate scrolling.
                if (flag) {
                    activity.binding.scrollView.smoothScrollTo(0, bottom)
                } else {
                    activity.binding.scrollView.scrollTo(0, bottom)
                }
            }
            else -> (target as BooleanResultCallback).invoke(flag)
        }
    }
}
