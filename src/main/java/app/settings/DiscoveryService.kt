package app.settings

import android.content.Context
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
     * Shows the confirmed copy kept on this device, or the defaults (everything on) before the
     * first confirmed save. Answers at once; nothing is sent.
     */
    fun loadNotificationSettings(callback: (Any?) -> Unit): ApiRequestHandle {
        val setting = mirror.loadForCurrentUser()
            ?: RemoteNotificationSetting(true, true, true, true, true, true, 0L)
        callback(ApiResult.Success(setting))
        return ApiRequestHandle.NONE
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
