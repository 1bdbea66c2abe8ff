package sollatix

import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RemotePerson

/**
 * Load state of one person: whether a request is running, the last failure and the time before
 * which no new request is sent after it, and the callers waiting for the running request.
 */
class PendingLoad {
    var inProgress: Boolean = false
    var lastFailure: ApiFailure? = null
    var retryAt: Long = 0L
    val waiters: MutableList<(ApiResult<RemotePerson>) -> Unit> = ArrayList()
}
