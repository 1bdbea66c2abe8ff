/*
 * One callback class serves two chains, chosen by kind. For kind 0, each album upload result
 * either records the returned URL or counts a failure, then calls AlbumActivity.uploadPhotos for
 * the next index, so the activity drives the loop. For kind 1, each payment status result is
 * dropped if its poll is stale and rejected if it does not match the created order. Otherwise it
 * fetches the current user when paid, reports a refund, schedules a PaymentRetryTask, or reports
 * pending once PaymentPoller.retryDelays is used up. The private constructor stores untyped fields
 * whose meaning each public constructor fixes.
 */
package app.profile

import android.net.Uri
import app.callback3.PaymentError
import app.callback3.PaymentLaunchHandler
import app.callback3.PaymentPending
import app.callback3.PaymentPoller
import app.callback3.PaymentRetryTask
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.PaymentOrderCreation
import com.obdavio.qinghuan.network.PaymentOrderStatus
import com.obdavio.qinghuan.network.UploadResult
import com.obdavio.qinghuan.profile.AlbumActivity
import kotlin.math.abs

/** kind 0 continues an album photo upload chain, kind 1 polls the status of a payment order. */
class UploadChainCallback private constructor(
    val kind: Int,
    val retries: Int,
    val step: Int,
    val accumulator: Any?,
    val source: Any?,
    val payload: Any?,
) : (Any?) -> Unit {
    /**
     * Upload chain: accumulator is the uploaded URL list, source the activity, payload the photo
     * list, step the index just sent, and retries the failure count so far.
     */
    constructor(
        retries: Int,
        uploaded: ArrayList<String>,
        activity: AlbumActivity,
        photos: List<Uri>,
        index: Int,
    ) : this(0, retries, index, uploaded, activity, photos)
    /**
     * Poll chain: the retries field carries orderStatus, the token checked by isCurrentPoll;
     * accumulator is the poller, source the order and payload the settle callback.
     */
    constructor(
        orderStatus: Int,
        step: Int,
        order: PaymentOrderCreation,
        onSettled: (Any?) -> Unit,
        poller: PaymentPoller,
    ) : this(1, orderStatus, step, poller, order, onSettled)

    override fun invoke(value: Any?) {
        when (kind) {
            0 -> with(source as AlbumActivity) {
                val result = value as ApiResult<UploadResult>
                val photos = payload as List<Uri>
                val uploaded = accumulator as ArrayList<String>
                // A local copy, because the field is read-only; the possibly incremented count is
                // passed on to the next step.
                var retries = retries
                // Success yields fullUrl, or url when fullUrl is blank; if both are blank the
                // result is null and counts as a failure, just like ApiResult.Failure.
                val nextUrl = when (result) {
                    is ApiResult.Success -> result.value.fullUrl.ifBlank { result.value.url }
                        .takeIf(String::isNotBlank)
                    is ApiResult.Failure -> null
                }
                if (nextUrl != null) {
                    uploaded.add(nextUrl)
                } else {
                    retries += 1
                }
                // The same list instance is passed on, so URLs accumulate across the whole chain.
                uploadPhotos(photos, step + 1, uploaded, retries)
            }
            else -> with(accumulator as PaymentPoller) {
                val poller = this@with
                val orderStatus = retries
                val order = source as PaymentOrderCreation
                val onSettled = payload as (Any?) -> Unit
                val result = value as ApiResult<PaymentOrderStatus>
                // Results from a poll that is no longer current are dropped, so a superseded chain
                // stops here.
                if (!poller.isCurrentPoll(orderStatus)) return
                val nextStep = step
                val settlementPollRemainingSeconds = PaymentPoller.retryDelays
                when (result) {
                    is ApiResult.Success -> {
                        val status = result.value
                        // Amounts are compared within 0.001 to absorb floating-point rounding; any
                        // mismatch in number, type or amount settles with an error.
                        val tampered = status.orderNo != order.orderNo
                            || status.orderType != order.orderType
                            || abs(status.amount - order.amount) > 0.001
                        if (tampered) {
                            onSettled(PaymentError("订单状态校验失败，请联系客服"))
                        } else {
                            // Only "paid" and "refunded" settle at once; any other status keeps
                            // polling while delays remain.
                            when (status.status) {
                                "paid" -> poller.apiClient.currentUser(PaymentLaunchHandler(orderStatus, 0, order, onSettled, poller))
                                "refunded" -> onSettled(PaymentError("订单已退款，未增加金币或会员权益"))
                                else -> if (nextStep < settlementPollRemainingSeconds.lastIndex) {
                                    // The wait is retryDelays[step + 1] milliseconds. With four
                                    // delays, steps 0 to 2 schedule a retry, and step 3 settles as
                                    // pending.
                                    poller.handler.postDelayed(
                                        PaymentRetryTask(poller, orderStatus, order, nextStep, onSettled, 0),
                                        settlementPollRemainingSeconds[nextStep + 1],
                                    )
                                } else {
                                    onSettled(PaymentPending("支付结果正在由清欢平台确认，请稍后刷新"))
                                }
                            }
                        }
                    }
                    is ApiResult.Failure -> if (nextStep < settlementPollRemainingSeconds.lastIndex) {
                        // Failed requests retry on the same schedule; the task's last argument is
                        // 1 here and 0 on the status path.
                        poller.handler.postDelayed(
                            PaymentRetryTask(poller, orderStatus, order, nextStep, onSettled, 1),
                            settlementPollRemainingSeconds[nextStep + 1],
                        )
                    } else {
                        onSettled(PaymentPending("暂时无法确认支付结果，请勿重复付款，稍后再查看"))
                    }
                }
            }
        }
    }
}
