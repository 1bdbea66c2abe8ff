package sollatix

import com.obdavio.qinghuan.network.RemotePhoto

/** Profile photo order: the cover first, then the newest upload first. */
class PhotoOrderComparator : Comparator<RemotePhoto> {
    override fun compare(a: RemotePhoto, b: RemotePhoto): Int = when {
        a.isCover != b.isCover -> if (a.isCover) -1 else 1
        else -> b.createdAt.compareTo(a.createdAt)
    }
}
