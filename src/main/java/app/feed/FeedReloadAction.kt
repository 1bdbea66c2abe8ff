package app.feed

import com.obdavio.qinghuan.network.ApiResult

/**
 * Ends the "restore all recommendations" request of the dynamic feed (kind 0): the controller is
 * unlocked; once restored, the dismissed count is cleared and the feed is read again.
 */
class FeedReloadAction(
    private val owner: DynamicFeedController,
    private val extra: Any?,
    private val kind: Int,
) : (ApiResult<*>) -> Unit {
    override fun invoke(result: ApiResult<*>) {
        owner.locked = false
        when (result) {
            is ApiResult.Success -> {
                owner.reducedCount = 0
                owner.dismissError = ""
                owner.loadFeed(true, true)
            }
            is ApiResult.Failure -> owner.dismissError = result.error.userMessage
        }
        owner.render()
    }
}
