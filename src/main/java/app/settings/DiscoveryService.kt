package app.settings

import android.content.Context
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiRequestHandle
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.RemoteNotificationSetting

/**
 * The notification settings: the confirmed copy kept on this device (NotificationMirrorStore),
 * the request still waiting for the server (PendingNotificationStore) and the api client. One save
 * per user runs at a time (submittingUsers).
 */
class DiscoveryService(context: Context) {
    private val appContext = context.applicationContext
    val api = QinghuanApiClient(appContext)
    val sessionStore = AccountSessionManager(appContext)
    val sessionManager: AccountSessionManager get() = sessionStore
    internal val pendingStore = PendingNotificationStore(appContext)
    val mirror = NotificationMirrorStore(appContext)
    val notificationRepository: DiscoveryService get() = this

    internal fun loadPendingSetting(userId: Long): PendingNotificationSetting? = pendingStore.loadPending(userId)

    fun clearPending(userId: Long): Boolean {
        val hashCleared = PendingNotificationStore.userHash(userId)?.let(pendingStore::clearEncrypted) ?: false
        return pendingStore.clearLegacy(userId) && hashCleared
    }

    /** Keeps the setting the server confirmed as this user's local copy. */
    fun saveNotificationSetting(userId: Long, setting: RemoteNotificationSetting): Boolean =
        mirror.saveEncrypted(userId, setting)

    /**
     * Asks the server for the current user's setting; the reply goes through feed.ApiResultHandler
     * 7, which keeps the confirmed copy on this device. Without a signed-in user it fails at once.
     */
    fun loadNotificationSettings(callback: (Any?) -> Unit): ApiRequestHandle {
        val userId = sessionStore.currentUserId()
        if (userId == null) {
            callback(ApiResult.Failure(ApiFailure.Unauthorized()))
            return ApiRequestHandle.NONE
        }
        return api.notificationSetting(feed.ApiResultHandler(this, userId, callback, 7))
    }

    companion object {
        @JvmField
        val submitLock = Any()

        @JvmField
        val submittingUsers = mutableSetOf<Long>()

        /** Releases userId's save and delivers result. */
        @JvmStatic
        fun finishSubmit(userId: Long, result: ApiResult<*>, callback: (ApiResult<*>) -> Unit) {
            synchronized(submitLock) { submittingUsers.remove(userId) }
            callback(result)
        }

        @JvmStatic
        fun finishRequest(userId: Long, result: ApiResult<*>, callback: (ApiResult<*>) -> Unit) =
            finishSubmit(userId, result, callback)
    }
}
