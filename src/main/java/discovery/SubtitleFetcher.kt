package discovery

import android.content.Context
import com.obdavio.qinghuan.network.ApiRequestHandle
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient
import sollatix.CallRouteKind
import sollatix.PersonCache

/**
 * The discovery refresh MainActivity runs on resume (at most once a minute): the recommended
 * people are fetched and cached in PersonCache, where the cards read their names and subtitles.
 */
class SubtitleFetcher(context: Context) {
    private val apiClient = QinghuanApiClient(context)

    fun load(callback: (ApiResult<*>) -> Unit): ApiRequestHandle =
        apiClient.recommendedPeople(CallRouteKind.ALL.key) { result ->
            if (result is ApiResult.Success) PersonCache.cachePeople(result.value.people)
            callback(result)
        }
}
