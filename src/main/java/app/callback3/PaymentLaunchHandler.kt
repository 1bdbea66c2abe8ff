package app.callback3

import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.AuthUser
import com.obdavio.qinghuan.network.PaymentOrderCreation

/**
 * Settles a paid order once the user (balance, membership) has been fetched again. orderStatus is
 * the poll token; a reply for a superseded poll is dropped. kind 0 is the only kind.
 */
class PaymentLaunchHandler(
    private val orderStatus: Int,
    private val kind: Int,
    private val order: PaymentOrderCreation,
    private val onSettled: (Any?) -> Unit,
    private val poller: PaymentPoller,
) : (ApiResult<AuthUser>) -> Unit {
    override fun invoke(result: ApiResult<AuthUser>) {
        if (!poller.isCurrentPoll(orderStatus)) return
        poller.pending = null
        // The order is paid even when the user could not be fetched again.
        onSettled(LocationTimeoutTask)
    }
}
