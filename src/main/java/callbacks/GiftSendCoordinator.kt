package callbacks

import android.content.Context
import app.auth.AuthSessionStore
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.GiftSendResult

/**
 * Settles one gift send to [recipientId] (GiftSendCompletion): the stored unconfirmed gift is
 * dropped only while the session that sent it is still signed in, and the in-flight key is
 * released before the result is delivered.
 */
internal class GiftSendCoordinator(context: Context, private val recipientId: String) {
    private val appContext = context.applicationContext
    private val pendingStore = PendingGiftStore(appContext)
    private val sessionStore = AuthSessionStore(appContext)

    fun clearPending(sessionUserId: Long?, sessionToken: String?) {
        if (sessionUserId == null || sessionToken == null) return
        sessionStore.runIfSessionMatches(sessionUserId, sessionToken) {
            PendingGiftStore.createRecord(sessionUserId, recipientId)?.let { pendingStore.clearV2(it) }
        }
    }

    companion object {
        @JvmStatic
        fun complete(pendingKey: String, result: ApiResult<GiftSendResult>, onResult: ApiResultHandler) {
            synchronized(GiftRepository.lock) { GiftRepository.inFlightKeys.remove(pendingKey) }
            onResult(result)
        }
    }
}
