package chatflow

import android.content.Context
import app.auth.AuthSessionStore
import app.chat.PendingText
import chat.cache.ChatSendQueue
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient

/**
 * Sends chat texts for the signed-in user. An unsettled text stays in the pending store, and only
 * that exact text may be sent again (with the same request id) until the server settles it.
 */
class TextMessageSender(context: Context) {
    val appContext: Context = context.applicationContext
    val api = QinghuanApiClient(appContext)
    val localStore = ChatSendQueue(appContext)
    val pendingStore = PendingTextStore(appContext)
    private val sessionStore = AuthSessionStore(appContext)

    fun ownerUserId(): String? = sessionStore.loadSession()?.user?.id?.takeIf { it > 0L }?.toString()

    fun pendingFor(ownerUserId: String, targetUserId: String): PendingText? = synchronized(PendingTextStore.LOCK) {
        PendingTextStore.recordFor(ownerUserId, targetUserId)?.let(pendingStore::load)
    }

    fun pendingTextFor(peerUserId: String): String? {
        val owner = ownerUserId() ?: return null
        return pendingFor(owner, peerUserId.trim())?.message
    }

    fun clearPending(ownerUserId: String, targetUserId: String) {
        synchronized(PendingTextStore.LOCK) {
            PendingTextStore.recordFor(ownerUserId, targetUserId)?.let(pendingStore::clear)
        }
    }

    companion object {
        @JvmField
        val LOCK = Any()

        /** "owner:peer" keys of the text sends now running. */
        @JvmField
        val IN_FLIGHT = HashSet<String>()

        /** Releases the in-flight key, then reports the result. */
        @JvmStatic
        fun finish(flightKey: String, result: ApiResult<*>, callback: (ApiResult<*>) -> Unit) {
            synchronized(LOCK) { IN_FLIGHT.remove(flightKey) }
            callback(result)
        }
    }
}
