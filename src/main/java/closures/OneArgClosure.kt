package closures

import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RemoteWithdrawal
import com.obdavio.qinghuan.network.WithdrawalMutationResult

/**
 * A predicate over one captured value; kind 20 matches the withdrawals that carry the id of the
 * confirmed withdrawal, so the list can drop its older copy.
 */
class OneArgClosure(private val captured: Any?, private val kind: Int) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? = when (kind) {
        else -> (p1 as RemoteWithdrawal).id ==
            (captured as ApiResult.Success<WithdrawalMutationResult>).value.withdrawal.id
    }
}
