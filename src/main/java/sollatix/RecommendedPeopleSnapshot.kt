package sollatix

import com.obdavio.qinghuan.network.RemotePerson

/** The recommended people of one feed as fetched at [fetchedAtMillis] (epoch millis). */
data class RecommendedPeopleSnapshot(
    val fetchedAtMillis: Long,
    val people: List<RemotePerson>,
)
