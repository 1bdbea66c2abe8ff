/*
 * Dialog button handler for a feed post, where kind selects the step. Kinds 0 and 1 open follow-up
 * dialogs whose confirm buttons are new listeners of kind 2 (delete) or kind 3 (reduce
 * recommendation), and those listeners run the request. In the menu, index 0 leads to the reduce
 * dialog and any other index opens the safety center report for the author. The reduce path shares
 * two pieces of state with the recommend callbacks: the controller's locked flag and the store's
 * pending operation.
 */
package app.feed

import android.content.DialogInterface
import android.widget.Toast
import app.callbacks.ReportReason
import app.safety.SafetyCenterLauncher
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog

class DynamicDialogListener(
    val owner: DynamicFeedController,
    val item: DynamicPost,
    private val kind: Int
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> {                                // delete confirm dialog
                val activity = owner.activity
                // Kind 2 is the listener attached to the delete button, so deletion only happens
                // after this second confirmation.
                val des = DynamicDialogListener(owner, item, 2)
                val spec = DialogSpec(
                    "确认删除动态？",
                    "动态将从星语平台删除，操作无法恢复。",
                    null,
                    null,
                    -1,
                    null,
                    "删除",
                    des,
                    "取消",
                    null,
                    true,
                    true,
                    null
                )
                StyledDialog(activity, spec).show()
            }
            1 -> {                              // menu choice
                val activity = owner.activity
                if (which == 0) {
                    StyledDialog(
                        activity,
                        DialogSpec(
                            "减少推荐这条动态？",
                            "确认后，这条动态会从关注和广场隐藏。你可以通过动态页顶部的恢复入口重新显示。",
                            null,
                            null,
                            -1,
                            null,
                            "减少推荐",
                            DynamicDialogListener(owner, item, 3),
                            "取消",
                            null,
                            true,
                            true,
                            null
                        )
                    ).show()
                } else SafetyCenterLauncher.open(
                    activity,
                    ReportReason.REPORT,
                    "${item.authorName}的动态",
                    item.person?.personId ?: ""
                )
            }
            2 -> owner.apiClient.deleteDynamic(                      // delete confirmed
                item.postId,
                ForumRecommendCallback(owner, item, 1)
            )
            else -> {                                  // reduce recommend confirmed
                val activity = owner.activity
                // While a submission is in flight, a second one is blocked and the user only gets
                // a toast.
                if (owner.locked) {
                    Toast.makeText(activity, "动态推荐设置正在提交，请稍候", Toast.LENGTH_SHORT).show()
                } else {
                    val store = owner.store
                    val userId = store.auth.getCurrentUserId()
                    // With no signed-in user, no pending operation is read, so the flow continues
                    // on to submit.
                    val pending = if (userId != null) store.pending.store.read(userId) else null
                    // An earlier setting that is still unconfirmed must be retried from the top
                    // entry before a new one is accepted.
                    if (pending != null) {
                        Toast.makeText(
                            activity,
                            "上一项设置尚未确认，请点击顶部入口重试",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        val submit = ForumRecommendCallback(owner, item, 2)
                        if (!owner.locked) {
                            // The lock is set and the feed re-rendered before the request starts,
                            // so the UI shows the in-progress state while it runs.
                            owner.locked = true
                            owner.render()
                            // The kind 2 callback runs the submission and receives a kind 0
                            // callback of the same class as its argument.
                            submit.invoke(ForumRecommendCallback(owner, item, 0))
                        }
                    }
                }
            }
        }
    }

}
