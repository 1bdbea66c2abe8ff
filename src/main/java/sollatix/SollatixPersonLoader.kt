/*
 * Gives a caller the remote person for a target id, answering from a process-wide cache and
 * starting a network load for a cache key only when none is in progress. The key combines the
 * signed-in user, a SHA-256 digest of the session token and the target, so a new token never
 * matches cached entries made under an old one. Every decision is taken under cacheLock, callbacks
 * run after the lock is released, and the request goes to QinghuanApiClient with a
 * CallbackDispatcher for the key.
 */
package sollatix

import androidx.appcompat.app.AppCompatActivity
import app.auth.AuthSessionStore
import app.tasks.CallbackDispatcher
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.RemotePerson
import java.security.MessageDigest

internal object SollatixPersonLoader {
    val cacheLock = Any()
    val resultCache = LinkedHashMap<PersonCacheKey, CachedPerson>()
    val inFlight = LinkedHashMap<PersonCacheKey, PendingLoad>()

    fun fetchPerson(
        context: AppCompatActivity,
        targetId: String,
        callback: (ApiResult<RemotePerson>) -> Unit
    ) {
        val appContext = context.applicationContext
        val proof = AuthSessionStore(appContext).loadSession()
        val userId = proof?.user?.id?.takeIf { id -> id > 0L }
        val token = proof?.token?.takeIf { value -> value.isNotBlank() }
        // A missing session, non-positive id, blank token or blank target reports Unauthorized at
        // once and touches no shared state.
        if (userId == null || token == null || targetId.isBlank()) {
            callback(ApiResult.Failure(ApiFailure.Unauthorized()))
            return
        }

        val tokenDigest = MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
        val key = PersonCacheKey(
            userId = userId,
            tokenDigest = tokenDigest,
            targetUserId = targetId
        )
        val now = System.currentTimeMillis()
        val cached: CachedPerson?
        var failure: ApiFailure? = null
        var shouldLoad: Boolean
        synchronized(cacheLock) {
            cached = resultCache[key]
            // A PendingLoad is created for every key asked for, even when no load starts.
            val load = inFlight.getOrPut(key, ::PendingLoad)
            shouldLoad = false
            if (cached != null) {
                // A cached person older than a minute is refreshed in the background.
                if (now - cached.loadedAt > 60_000L) {
                    if (load.inProgress) {
                        load.waiters += callback
                    } else if (now >= load.retryAt) {
                        load.inProgress = true
                        load.waiters += callback
                        shouldLoad = true
                    }
                }
            } else if (load.inProgress) {
                load.waiters += callback
            } else if (now < load.retryAt) {
                // Inside the back-off window no request is sent, and the last failure, or a
                // default network failure, is returned.
                failure = load.lastFailure ?: ApiFailure.Network("资料暂时不可用")
            } else {
                load.inProgress = true
                load.waiters += callback
                shouldLoad = true
            }
        }

        // Callbacks run outside the lock, so caller code never runs while cacheLock is held.
        cached?.let { result -> callback(ApiResult.Success(result.person)) }
        failure?.let { error -> callback(ApiResult.Failure(error)) }
        if (!shouldLoad) return
        QinghuanApiClient(appContext).personDetail(targetId, CallbackDispatcher(key, 6))
    }
}
