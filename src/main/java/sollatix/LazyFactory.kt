package sollatix

import android.content.Context
import com.obdavio.qinghuan.network.QinghuanApiClient

/** Builds the search screen's lazies: 0 the recent-query store, anything else the API client. */
class LazyFactory(private val context: Context, private val kind: Int) : () -> Any {
    override fun invoke(): Any = when (kind) {
        0 -> DiscoveryPreferences(context)
        else -> QinghuanApiClient(context)
    }
}
