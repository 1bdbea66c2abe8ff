package app.feed

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.auth.AuthSessionStore
import app.auth.SessionGate
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient
import java.util.UUID

/**
 * "Show fewer like this" for dynamic posts: the request is kept in the pending store until the
 * server confirms it (DismissResultHandler), so a dismissal survives a restart and is resent with
 * the same request id.
 */
class DismissController(val activity: MainActivity) {
    val auth = SessionGate(activity)
    val session = AuthSessionStore(activity)
    val apiClient = QinghuanApiClient(activity)
    internal val store = DynamicDismissStore(activity)
    internal val pending: DynamicDismissStore get() = store

    fun dismiss(userId: Long?, postId: String) {
        if (userId == null || !auth.isCurrentUser(userId)) {
            Toast.makeText(activity, "登录状态已失效，请重新登录", Toast.LENGTH_SHORT).show()
            return
        }
        // A dismissal of this post still waiting for its answer is resent as it was; any other
        // pending request is neither resent nor replaced until it is settled, as in ForumRecommendCallback.
        val pending = store.store.read(userId)
        if (pending != null && !(pending is DismissRequestKey && pending.forumId == postId && pending.dismissed)) {
            onDismissed(ApiResult.Failure(ApiFailure.Business(-1, "上一项动态推荐设置尚未确认，请先重试原操作")))
            return
        }
        val key = pending as? DismissRequestKey ?: DismissRequestKey(UUID.randomUUID().toString(), postId, true)
        activity.dynamicController?.render()
        dispatch(userId, key, ::onDismissed)
    }

    /**
     * Sends a dismiss or restore-all request for userId. A new request is kept first, so a retry
     * reuses its request id; DismissResultHandler clears it once the server confirms it.
     */
    fun dispatch(userId: Long, pending: PendingDynamicDismiss, callback: (ApiResult<DynamicDismissOutcome?>) -> Unit) {
        if (store.store.read(userId) == null && !store.store.persist(userId, pending)) {
            DismissController.deliver(userId, ApiResult.Failure(ApiFailure.Configuration("无法安全保存动态推荐设置")), callback)
            return
        }
        if (pending is DismissRequestKey) {
            apiClient.dismissDynamic(pending.requestId, pending.forumId, pending.dismissed, DismissResultHandler(this, userId, callback, pending, 0))
        } else {
            apiClient.restoreDismissedDynamics(pending.label, DismissResultHandler(this, userId, callback, pending, 1))
        }
    }

    fun submitDismiss(userId: Long, key: DismissRequestKey, callback: (ApiResult<DynamicDismissOutcome?>) -> Unit) =
        dispatch(userId, key, callback)

    private fun onDismissed(result: ApiResult<DynamicDismissOutcome?>) {
        when (result) {
            is ApiResult.Success -> {
                result.value?.let { outcome -> activity.dynamicController?.reducedCount = outcome.dismissedCount }
                FeedRevision.value++
                Toast.makeText(activity, "将减少此类动态推荐", Toast.LENGTH_SHORT).show()
                activity.dynamicController?.let { it.loadFeed(replace = true, forceRefresh = true) }
            }
            is ApiResult.Failure -> Toast.makeText(activity, result.error.userMessage, Toast.LENGTH_SHORT).show()
        }
        activity.dynamicController?.render()
    }

    companion object {
        private val mainHandler = Handler(Looper.getMainLooper())

        /** Hands an outcome to its callback on the main thread; a signed-out user gets Unauthorized. */
        fun deliver(userId: Long, result: ApiResult<*>, callback: (ApiResult<DynamicDismissOutcome?>) -> Unit) {
            @Suppress("UNCHECKED_CAST")
            val outcome = if (userId <= 0L) ApiResult.Failure(ApiFailure.Unauthorized()) else result as ApiResult<DynamicDismissOutcome?>
            mainHandler.post { callback(outcome) }
        }
    }
}
