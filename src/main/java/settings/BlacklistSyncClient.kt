package settings

import android.content.Context
import com.obdavio.qinghuan.network.ApiRequestHandle
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.BlacklistPage
import com.obdavio.qinghuan.network.QinghuanApiClient

/**
 * Syncs the user's blacklist from the server into LocalSettingsStore and reports the page. A
 * changed list bumps BlacklistGeneration.
 */
class BlacklistSyncClient(context: Context) {
    private val appContext = context.applicationContext
    private val api = QinghuanApiClient(appContext)

    fun sync(callback: (ApiResult<BlacklistPage>) -> Unit): ApiRequestHandle =
        api.blacklist(1, 100) { result ->
            if (result is ApiResult.Success) {
                val ids = result.value.entries.map { it.person.id }.toSet()
                if (LocalSettingsStore(appContext).saveBlacklist(ids)) BlacklistGeneration.bump()
            }
            callback(result)
        }
}
