/*
 * Outcome of a feed load: either a new snapshot flagged by whether it came from the network, or a
 * failure carrying any cached snapshot.
 */
package sollatix

import com.obdavio.qinghuan.network.ApiFailure

internal sealed class FeedResult {
    data class Updated(
        val snapshot: RecommendedPeopleSnapshot,
        val network: Boolean,
    ) : FeedResult()

    data class Failed(
        val error: ApiFailure,
        val cached: RecommendedPeopleSnapshot?,
    ) : FeedResult()
}
