/*
 * Handles an ApiResult for one of two screens, and the type code chooses which. Type 0 applies a
 * bind-record page to InvitationActivity; any other value applies a social-user page to
 * SocialUserListActivity. Each branch first completes the activity's request slot with the token,
 * so a response that is no longer current returns before touching state. It then clears the
 * loading flag, applies success or failure, and re-renders. userInitiated has a different effect
 * in each branch: for bind records it shows a summary dialog, and for the social list it replaces
 * the list instead of appending to it.
 */
package app.callback

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.social.ListMode
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import com.obdavio.qinghuan.invite.InvitationActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.BindRecordPage
import com.obdavio.qinghuan.network.RemoteBindRecord
import com.obdavio.qinghuan.network.SocialPage
import com.obdavio.qinghuan.social.SocialUserListActivity

/**
 * Applies bind-record results in InvitationActivity or social-list page results in SocialUserListActivity.
 */
class ApiResultHandler(
    private val activity: AppCompatActivity,
    private val token: Long,
    private val userInitiated: Boolean,
    private val type: Int
) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        when (type) {
            0 -> {
                val activity = activity as InvitationActivity
                val result = value as ApiResult<*>
                // A false result means a newer request owns the slot. Returning here stops a late
                // response from overwriting fresher data.
                if (!activity.bindSlot.complete(token)) return
                activity.bindLoading = false
                when (result) {
                    is ApiResult.Success -> {
                        // A success replaces the whole list. A failure keeps the previous records
                        // and only records bindError.
                        activity.spareList.clear()
                        activity.spareList.addAll((result.value as BindRecordPage).records)
                    }
                    is ApiResult.Failure -> {
                        activity.bindError = result.error.userMessage
                    }
                }
                // Rendering comes before the dialog, so the screen already shows the new state
                // when the dialog opens.
                activity.render()
                // The dialog is only shown for a reload the user asked for.
                if (userInitiated && !activity.isFinishing && !activity.isDestroyed) {
                    // The cases are checked in order. The error text is used only when the list is
                    // empty, so a failure on top of earlier records still lists those records.
                    val message = when {
                        activity.bindLoading -> "绑定记录正在同步…"
                        activity.bindError.isNotBlank() && activity.spareList.isEmpty() -> "绑定记录加载失败：${activity.bindError}"
                        activity.spareList.isEmpty() -> "清欢平台当前没有绑定审核记录。"
                        else -> activity.spareList.joinToString("\n\n") { item ->
                            val record = item as RemoteBindRecord
                            // A blank status is shown as pending review.
                            val status = record.status.ifBlank { "待审核" }
                            // A bind record carries no review remark.
                            val remark = "无备注"
                            "${record.targetNickname.ifBlank { "平台索引 ${record.targetUserId}" }}\n审核状态：$status\n审核备注：$remark"
                        }
                    }
                    // The resync button uses DialogClickHandler type 0, which calls
                    // loadBindRecords(true) and leads back into this branch with userInitiated
                    // set.
                    StyledDialog(
                        activity,
                        DialogSpec(
                            "绑定记录 · ${activity.spareList.size}",
                            message,
                            null,
                            null,
                            -1,
                            null,
                            "重新同步",
                            DialogClickHandler(activity, 0),
                            "关闭",
                            null,
                            true,
                            true,
                            null
                        )
                    ).show()
                }
            }
            else -> {
                val activity = activity as SocialUserListActivity
                val result = value as ApiResult<*>
                if (!activity.requestSlot.complete(token)) return
                activity.loading = false
                when (result) {
                    is ApiResult.Success -> {
                        // A user-initiated load starts from an empty list, so the page replaces
                        // the entries; otherwise the page is appended.
                        if (userInitiated) {
                            activity.entries.clear()
                        }
                        // existingKeys starts with the keys already shown. add returns false for a
                        // key already in the set, so the filter drops both old entries and
                        // duplicates within the page. For example, keys {a, b} and a page [b, c,
                        // c] give fresh = [c].
                        val existingKeys = activity.entries.mapTo(mutableSetOf()) { SocialUserListActivity.entryKey(it) }
                        val page = (result.value as SocialPage)
                        val fresh = page.entries.filter { existingKeys.add(SocialUserListActivity.entryKey(it)) }
                        activity.entries.addAll(fresh)
                        activity.totalVisitors = page.total
                        // visitorsUnlocked changes only in visitor mode; other modes leave it as
                        // it was.
                        if (activity.mode == ListMode.VISITORS) activity.visitorsUnlocked = page.viewerVip
                        activity.currentPage = page.currentPage
                        activity.pageCount = page.lastPage
                        activity.countLoaded = true
                        activity.errorMessage = ""
                    }
                    is ApiResult.Failure -> {
                        // With nothing on screen, the error is shown inline. If entries are
                        // already loaded, they stay, and the error appears only as a toast.
                        if (activity.entries.isEmpty()) {
                            activity.errorMessage = result.error.userMessage
                        } else {
                            Toast.makeText(activity, result.error.userMessage, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                activity.renderList()
            }
        }
    }
}
