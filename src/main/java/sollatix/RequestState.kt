/*
 * Mutable per-request state: in-flight flag, last failure, retry time and the FeedResult callbacks
 * waiting on it.
 */
package sollatix

import com.obdavio.qinghuan.network.ApiFailure

internal data class RequestState(
    var inFlight: Boolean = false,
    var lastFailure: ApiFailure? = null,
    var retryAfterMillis: Long = 0L,
    val callbacks: ArrayList<(FeedResult) -> Unit> = ArrayList(),
)
