package sorting

import com.obdavio.qinghuan.network.RemoteAccountSession
import com.obdavio.qinghuan.network.RemoteCenterMessage
import com.obdavio.qinghuan.network.RemoteSafetyRecord

/**
 * One comparator class for several sort keys; [kind] picks the key and the arguments must have
 * the type that kind reads.
 * - 7: safety records, newest createdAt first.
 * - 8: center messages, newest timeLabel first (the labels are sortable date-time text).
 * - 11: account sessions, the current one first.
 * - 28, 29: id strings by length, so digit ids sort by value once equal-length ties are broken.
 */
class SortKeyComparator(
    @JvmField val kind: Int,
) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int =
        when (kind) {
            7 -> (b as RemoteSafetyRecord).createdAt.compareTo((a as RemoteSafetyRecord).createdAt)
            8 -> (b as RemoteCenterMessage).timeLabel.compareTo((a as RemoteCenterMessage).timeLabel)
            11 -> (b as RemoteAccountSession).current.compareTo((a as RemoteAccountSession).current)
            else -> (a as String).length.compareTo((b as String).length)
        }
}
