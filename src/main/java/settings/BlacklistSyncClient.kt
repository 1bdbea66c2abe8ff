package settings

import android.content.Context
import com.obdavio.qinghuan.network.ApiRequestHandle
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient

/**
 * Syncs the user's blacklist from the server into LocalSettingsStore and reports the blacklisted
 * ids. A changed list bumps BlacklistGeneration.
 */
class BlacklistSyncClient(context: Context) {
    private val appContext = context.applicationContext
    private val api = QinghuanApiClient(appContext)

    fun sync(callback: (ApiResult<Set<String>>) -> Unit): ApiRequestHandle =
        api.blacklist(1, 100) { result ->
            when (result) {
                is ApiResult.Success -> {
                    val ids = result.value.entries.map { it.person.id }.toSet()
                    if (LocalSettingsStore(appContext).saveBlacklist(ids)) BlacklistGeneration.bump()
                    callback(ApiResult.Success(ids))
                }
                is ApiResult.Failure -> callback(result)
            }
        }
}
