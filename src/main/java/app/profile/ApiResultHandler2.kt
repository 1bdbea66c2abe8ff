/*
 * Routes one API result to one of four screens, chosen by kind: kind 0 updates the user on the
 * verification screen, 1 the Alipay binding status, 2 queues gifts during a call, and any other
 * value merges a call history page. Every branch drops the result when it is stale, either through
 * the screen's request gate, a request id or generation compare, or a finishing or destroyed
 * activity. The activity is cast to the concrete screen for its kind, so a kind that does not
 * match the activity's real type throws. The meaning of requestToken and requestId changes with
 * kind.
 */
package app.profile

import androidx.appcompat.app.AppCompatActivity
import callbacks.GiftPayload
import com.obdavio.qinghuan.assets.AlipayBindActivity
import com.obdavio.qinghuan.call.CallActivity
import com.obdavio.qinghuan.call.CallHistoryActivity
import com.obdavio.qinghuan.network.AlipayBindingStatus
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.AuthUser
import com.obdavio.qinghuan.network.ChatHistoryPage
import com.obdavio.qinghuan.network.RemoteCallHistoryPage
import com.obdavio.qinghuan.network.RemoteChatMessage
import com.obdavio.qinghuan.profile.VerificationActivity

/** Result callback shared by several screens; [kind] selects the screen that is updated. */
class ApiResultHandler2 private constructor(
    private val kind: Int,
    private val requestId: Int,
    private val activity: AppCompatActivity,
    private val requestToken: Long
) : (ApiResult<*>) -> Unit {

    /**
     * The call-screen form fixes kind 2 and puts the cutoff time, in seconds, into the
     * requestToken slot.
     */
    constructor(requestId: Int, activity: CallActivity, cutoffSeconds: Long) :
        this(2, requestId, activity, cutoffSeconds)

    /**
     * The general form only reorders the same four values.
     */
    constructor(activity: AppCompatActivity, requestToken: Long, requestId: Int, kind: Int) :
        this(kind, requestId, activity, requestToken)

    override fun invoke(result: ApiResult<*>) {
        when (kind) {
            0 -> {
                val activity = activity as VerificationActivity
                // A token the gate does not accept ends the call here, before loading or any other
                // state is changed.
                if (!activity.requestGate.complete(requestToken)) return
                // A newer request generation, or a closing activity, also discards the result.
                if (requestId != activity.requestGeneration || activity.isFinishing || activity.isDestroyed) return
                activity.loading = false
                when (result) {
                    is ApiResult.Success -> {
                        // The value is cast to AuthUser, kept on the screen and saved through the
                        // session store, so later sessions load the fresh user.
                        activity.user = result.value as AuthUser
                        activity.sessionStore.saveUser(result.value as AuthUser)
                    }
                    is ApiResult.Failure -> activity.errorMessage = result.error.userMessage
                }
                activity.render()
            }

            1 -> {
                val activity = activity as AlipayBindActivity
                if (!activity.requestSlot.complete(requestToken)) return
                if (!activity.isCurrentGeneration(requestId)) return
                activity.syncing = false
                when (result) {
                    is ApiResult.Success -> activity.bindingStatus = result.value as AlipayBindingStatus?
                    is ApiResult.Failure -> {
                        // Failure clears the previous binding status, so an old status is not
                        // shown next to the error.
                        activity.bindingStatus = null
                        activity.errorMessage = result.error.userMessage
                    }
                }
                activity.renderContent()
            }

            2 -> {
                val activity = activity as CallActivity
                // No gate is consulted here, because requestToken holds the cutoff; only the
                // request id and the activity lifecycle are checked.
                if (requestId != activity.currentRequestId || activity.isFinishing || activity.isDestroyed) return
                activity.chatLoading = false
                // chatLoading is already cleared, so a failure or a null page ends loading
                // quietly, with no error shown.
                val page = (result as? ApiResult.Success<*>)?.value as ChatHistoryPage? ?: return
                page.messages
                    .asSequence()
                    .filter { it.gift != null }
                    .sortedBy(RemoteChatMessage::createdAtSeconds)
                    .forEach { message ->
                        // Messages created before the cutoff (with 2 s slack) are only marked as seen.
                        val withinCurrentCallWindow =
                            requestToken == 0L || message.createdAtSeconds + 2L >= requestToken
                        // The cutoff 0 lets every message through. With cutoff 1000, a message at
                        // 998 passes (998 + 2 >= 1000) and one at 997 does not. A gift is queued
                        // only when add reports the id as new, so a repeated poll does not queue
                        // it again.
                        if (withinCurrentCallWindow && activity.seenMessageIds.add(message.id)) {
                            message.gift?.let { gift ->
                                activity.callGiftPlayer.enqueue(
                                    GiftPayload(
                                        title = gift.title,
                                        imageUrl = gift.imageUrl,
                                        animationUrl = gift.animationUrl,
                                        quantity = gift.quantity,
                                        animationType = gift.animationType
                                    )
                                )
                            }
                        } else if (!withinCurrentCallWindow) {
                            // Old messages are recorded so that a later poll with a different
                            // cutoff still treats them as seen.
                            activity.seenMessageIds.add(message.id)
                        }
                    }
            }

            else -> {
                val activity = activity as CallHistoryActivity
                if (!activity.requestGate.complete(requestToken)) return
                activity.loading = false
                when (result) {
                    is ApiResult.Success -> {
                        val page = result.value as RemoteCallHistoryPage
                        // requestId is read as the requested page number. The reply must echo that
                        // page and report a page size of exactly 20; otherwise only the error is
                        // set and the records and paging fields stay unchanged.
                        if (page.currentPage == requestId && page.pageSize == 20) {
                            for (record in page.records) {
                                // Records are keyed by id, so a record fetched again replaces its
                                // entry instead of adding a second one.
                                activity.records[record.id] = record
                            }
                            activity.total = page.total
                            activity.currentPage = page.currentPage
                            activity.lastPage = page.lastPage
                        } else {
                            activity.errorMessage = "平台返回的通话记录分页与请求不一致"
                        }
                    }
                    is ApiResult.Failure -> activity.errorMessage = result.error.userMessage
                }
                // Rendering runs after every accepted result, whether it succeeded, failed or did
                // not match.
                activity.render()
            }
        }
    }
}
