/*
 * Each handler is tied to one request id and one of the activity's three slots, and a result is
 * applied only when that slot's complete(requestId) returns true. Otherwise the handler returns
 * with no field changed. An applied result clears the loading flag and stores either the page data
 * or the failure's userMessage. It then calls render() after those fields are set. The handler
 * always returns Unit.
 */
package app.callback

import com.obdavio.qinghuan.invite.InvitationActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.InviteCountPage
import com.obdavio.qinghuan.network.InviteIncomePage
import com.obdavio.qinghuan.network.InviteOverview

/**
 * 邀请页异步请求回调: 0 为邀请人列表, 1 为收益列表, 其余为邀请概览.
 */
class InviteResultHandler(
    val activity: InvitationActivity,
    val requestId: Long,
    val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        // A value that is not an ApiResult throws ClassCastException before any slot is checked.
        val result = value as ApiResult<*>
        when (kind) {
            0 -> {
                if (!activity.inviteCountSlot.complete(requestId)) return Unit
                activity.inviteCountLoading = false
                when (result) {
                    is ApiResult.Success -> {
                        val page = result.value as InviteCountPage
                        // 跳过已在列表中的邀请人
                        val incoming = page.entries.filter { item ->
                            activity.invitees.none { it.id == item.id }
                        }
                        // Entries are matched by id only against those already held, so duplicates
                        // within one page are kept. Example: held ids {1, 2} and a page of {2, 3}
                        // adds only 3.
                        activity.invitees.addAll(incoming)
                        activity.inviteCount = page
                        activity.inviteePage = page.currentPage
                        activity.inviteeTotal = page.lastPage
                        activity.inviteeEmpty = true
                    }

                    is ApiResult.Failure -> {
                        // On failure the loaded list and page fields stay as they were; only the
                        // error text changes.
                        activity.inviteeError = result.error.userMessage
                    }
                }
                activity.render()
            }

            1 -> {
                if (!activity.incomeSlot.complete(requestId)) return Unit
                activity.incomeLoading = false
                when (result) {
                    is ApiResult.Success -> {
                        val page = result.value as InviteIncomePage
                        // 跳过已在列表中的收益记录
                        val incoming = page.entries.filter { item ->
                            activity.incomes.none { it.id == item.id }
                        }
                        activity.incomes.addAll(incoming)
                        activity.incomePage = page.currentPage
                        activity.incomePageTotal = page.lastPage
                        activity.incomeEmpty = true
                    }

                    is ApiResult.Failure -> {
                        activity.incomeError = result.error.userMessage
                    }
                }
                activity.render()
            }

            else -> {
                if (!activity.overviewSlot.complete(requestId)) return Unit
                activity.overviewLoading = false
                when (result) {
                    is ApiResult.Success -> {
                        activity.overview = result.value as InviteOverview
                        // A successful load clears any earlier error text.
                        activity.overviewError = ""
                    }

                    is ApiResult.Failure -> {
                        // Clearing overview on failure also makes the copy-code button in
                        // InviteClickListener do nothing until a later load succeeds.
                        activity.overview = null
                        activity.overviewError = result.error.userMessage
                    }
                }
                activity.render()
            }
        }
        return Unit
    }
}
