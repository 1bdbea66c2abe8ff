package imclient

import android.content.Context
import app.auth.AuthSessionStore
import app.realtime.TencentBootstrapProvider
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.TencentBootstrap
import connectivity.ConnectivityMonitor
import feed.ApiResultHandler

/**
 * Fetches the Tencent credentials for the signed-in user (tencentBootstrap) and signs the IM SDK
 * in with them (feed.ApiResultHandler kind 5). The bootstrap is kept per user while it is valid.
 */
class ImBootstrapRepository(context: Context) : ConnectivityMonitor {
    val appContext: Context = context.applicationContext
    val authStore = AuthSessionStore(appContext)
    /** The first commit's per-user bootstrap request (one in flight, cached while valid). */
    private val bootstrapProvider = TencentBootstrapProvider(appContext)
    var loading = false
    var bootstrap: TencentBootstrap? = null
    var bootstrapUserId: Long? = null

    override fun refresh(callback: (ApiResult<TencentBootstrap>) -> Unit) {
        val userId = authStore.loadSession()?.user?.id?.takeIf { it > 0L }
        if (userId == null) {
            callback(ApiResult.Failure(ApiFailure.Unauthorized()))
            return
        }
        val cached = bootstrap
        if (cached != null && bootstrapUserId == userId &&
            cached.expiresAtSeconds > System.currentTimeMillis() / 1000L + 60L
        ) {
            callback(ApiResult.Success(cached))
            return
        }
        if (loading) return
        loading = true
        val handler = ApiResultHandler(this, userId, callback, 5)
        bootstrapProvider.fetchBootstrap { handler.invoke(it) }
    }
}
