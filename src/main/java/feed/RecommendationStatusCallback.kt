package feed

import com.obdavio.qinghuan.network.ApiResult

/**
 * Hands a recommendation-status answer (kind 3) to the screen's callback; service and userId are
 * the request's owner as the screen sent it.
 */
class RecommendationStatusCallback(
    private val callback: (ApiResult<*>) -> Any?,
    private val service: Any?,
    private val userId: Long,
    private val kind: Int
) : (ApiResult<*>) -> Unit {
    override fun invoke(result: ApiResult<*>) {
        callback(result)
    }
}
