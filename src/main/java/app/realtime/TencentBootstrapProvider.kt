/*
 * Fetches the realtime bootstrap for the signed-in user and keeps one cached copy tied to that
 * user's id. A request without a positive user id fails as unauthorized, and a valid cached copy
 * is returned at once. Otherwise only one network request runs at a time, and later callers fail
 * immediately until it finishes.
 */
package app.realtime

import android.content.Context
import app.auth.AuthSessionStore
import app.feed.ApiResultHandler
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.TencentBootstrap

class TencentBootstrapProvider(context: Context) {
    private val appContext = context.applicationContext
    private val apiClient = QinghuanApiClient(appContext)
    private val sessionStore = AuthSessionStore(appContext)

    private var cachedBootstrap: TencentBootstrap? = null
    private var cachedUserId: Long? = null
    private var bootstrapInFlight: Boolean = false

    fun fetchBootstrap(callback: (ApiResult<TencentBootstrap>) -> Unit) {
        val currentUserId = sessionStore.loadSession()?.user?.id?.takeIf { it > 0L }
        if (currentUserId == null) {
            callback(ApiResult.Failure(ApiFailure.Unauthorized()))
            return
        }

        // Switching users drops the previous user's cache and resets ConnectivityListeners before
        // anything else is checked.
        val cachedOwnerId = cachedUserId
        if (cachedOwnerId != null && cachedOwnerId != currentUserId) {
            cachedBootstrap = null
            cachedUserId = null
            ConnectivityListeners.reset()
        }

        // A cached bootstrap is reused only for the same user and while it stays valid for more than a minute.
        cachedBootstrap?.takeIf { bootstrap ->
            cachedUserId == currentUserId && currentUserId > 0L &&
                bootstrap.expiresAtSeconds > System.currentTimeMillis() / 1000L + 60L
        }?.let { bootstrap ->
            callback(ApiResult.Success(bootstrap))
            return
        }

        // Concurrent requests are not queued: they get a network failure right away. The flag is
        // cleared in both result handlers.
        if (bootstrapInFlight) {
            callback(ApiResult.Failure(ApiFailure.Network("实时服务正在连接，请稍候")))
            return
        }
        bootstrapInFlight = true
        apiClient.tencentBootstrap(
            object : ApiResultHandler<TencentBootstrap> {
                override fun onFailure(failure: ApiFailure) {
                    bootstrapInFlight = false
                    callback(ApiResult.Failure(failure))
                }

                override fun onSuccess(data: TencentBootstrap) {
                    bootstrapInFlight = false
                    // The result is cached only if the same user is still signed in and it
                    // outlives the one-minute margin. For example, expiresAtSeconds 1000 at now
                    // 930 passes, since 1000 > 990. The callback gets the data either way.
                    if (sessionStore.loadSession()?.user?.id?.takeIf { it > 0L } == currentUserId &&
                        data.expiresAtSeconds > System.currentTimeMillis() / 1000L + 60L
                    ) {
                        cachedBootstrap = data
                        cachedUserId = currentUserId
                    }
                    callback(ApiResult.Success(data))
                }
            },
        )
    }

}
