package sollatix

import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RemotePerson

/**
 * Load state of one person: whether a request is running, the last failure and until when no new
 * request is sent after it, and the callers waiting for the running request.
 */
class PersonLoadState {
    var isLoading: Boolean = false
    var error: ApiFailure? = null
    var failedUntil: Long = 0L
    val observers: MutableList<(ApiResult<RemotePerson>) -> Unit> = ArrayList()
}
