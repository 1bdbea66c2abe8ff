/*
 * Builds a SessionGate, a QinghuanApiClient and a NotificationStore from the application context.
 * Every construction also clears the encounter quota preferences, asynchronously through apply.
 */
package app.feed

import android.content.Context
import app.auth.SessionGate
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient

internal class EncounterQuotaLoader(activity: MainActivity) {
    val accountStore: SessionGate
    val apiClient: QinghuanApiClient
    val quotaStore: NotificationStore
    internal companion object {
        val LOCK = Any()
        val pendingIds = linkedSetOf<Long>()
        /**
         * Removes the id from the shared pendingIds under LOCK before invoking the callback, so
         * the callback runs outside the lock and sees the id already gone.
         */
        internal fun <T> finishPending(pendingId: Long, result: ApiResult<T>, callback: (ApiResult<T>) -> Unit) {
            synchronized(LOCK) { pendingIds.remove(pendingId) }
            callback(result)
        }
    }
    init {
        val appContext = activity.applicationContext
        accountStore = SessionGate(appContext)
        apiClient = QinghuanApiClient(appContext)
        quotaStore = NotificationStore(appContext)
        // Wipe the stored encounter quota preferences.
        appContext.getSharedPreferences("qinghuan_encounter_quota_v1", Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }
}
