/*
 * Handles several click targets, choosing the action by mode. Mode 0 retries a failed feed load,
 * modes 1 and 2 switch tabs, and mode 3 opens the publish screen. Any other mode is the
 * dismissed-recommendations control. It first looks for the current user's stored pending request
 * and resends it if found. Otherwise it offers restore-all when a positive reduced count is known,
 * or it loads the dismissed summary.
 */
package app.feed

import android.content.Intent
import android.view.View
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import com.obdavio.qinghuan.main.DynamicPublishActivity
import app.callback.DialogClickHandler

class HomeClickListener(val owner: DynamicFeedController, val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                // Retry acts only when no load is running and an error message is present.
                if (owner.loading || owner.loadError.isBlank()) return
                owner.loadFeed(replace = true, forceRefresh = true)
            }
            1 -> owner.setFeed(FeedTab.FOLLOWING)
            2 -> owner.setFeed(FeedTab.SQUARE)
            3 -> owner.activity.startActivity(Intent(owner.activity, DynamicPublishActivity::class.java))
            else -> {
                // Ignores taps while a resend or dismiss is already in progress.
                if (owner.locked || owner.dismissing) return
                val controller = owner.store
                val pending = controller.auth.getCurrentUserId()?.let { controller.store.store.read(it) }
                if (pending != null) {
                    val retry = RecommendCallback(owner, 2)
                    // locked is set and the view re-rendered before the resend starts, so a second
                    // tap returns at the check above.
                    if (!owner.locked) {
                        owner.locked = true
                        owner.render()
                        retry.invoke(ForumRecommendCallback(owner, null, 0))
                    }
                    return
                }
                if (owner.dismissError.isBlank()) {
                    val reducedCount = owner.reducedCount
                    if (reducedCount != null) {
                        // A count of zero or below leaves nothing to restore, so no dialog is
                        // shown.
                        if (reducedCount <= 0) return
                        StyledDialog(
                            owner.activity,
                            DialogSpec(
                                "恢复全部减少推荐的动态？",
                                "确认后，平台会清除当前账号的减少推荐记录，相关动态可重新出现在关注和广场。",
                                null, null, -1, null,
                                "恢复全部", DialogClickHandler(owner, 1),
                                "取消", null, true, true, null
                            )
                        ).show()
                        return
                    }
                }
                // Reached when a dismiss error is showing or no reduced count is known yet.
                owner.loadDismissedSummary()
            }
        }
    }
}
