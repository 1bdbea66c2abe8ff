package sollatix

import com.obdavio.qinghuan.network.RemotePerson

/** A loaded person and when it was loaded (epoch millis). */
data class CachedPerson(
    val person: RemotePerson,
    val loadedAt: Long,
)
