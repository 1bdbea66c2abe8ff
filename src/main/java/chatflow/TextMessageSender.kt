package chatflow

import android.content.Context
import app.chat.ChatIdentityManager
import app.chat.PendingText
import com.obdavio.qinghuan.network.ApiResult

/**
 * Sends chat texts for the signed-in user through the first commit's ChatIdentityManager. An
 * unsettled text stays in its pending store, and only that exact text may be sent again (with the
 * same request id) until the server settles it.
 */
class TextMessageSender(context: Context) {
    val appContext: Context = context.applicationContext
    val manager = ChatIdentityManager(appContext)
    val api get() = manager.apiClient
    val localStore get() = manager.eventLogger
    val pendingStore get() = manager.identityCache

    fun ownerUserId(): String? = manager.currentUserId()

    fun pendingFor(ownerUserId: String, targetUserId: String): PendingText? = manager.findIdentity(ownerUserId, targetUserId)

    fun pendingTextFor(peerUserId: String): String? {
        val owner = ownerUserId() ?: return null
        return pendingFor(owner, peerUserId.trim())?.message
    }

    fun clearPending(ownerUserId: String, targetUserId: String) = manager.removeIdentity(ownerUserId, targetUserId)

    companion object {
        @JvmField
        val LOCK = ChatIdentityManager.lock

        /** "owner:peer" keys of the text sends now running. */
        @JvmField
        val IN_FLIGHT: HashSet<String> = ChatIdentityManager.pendingTargets

        /** Releases the in-flight key, then reports the result. */
        @JvmStatic
        fun finish(flightKey: String, result: ApiResult<*>, callback: (ApiResult<*>) -> Unit) {
            synchronized(LOCK) { IN_FLIGHT.remove(flightKey) }
            callback(result)
        }
    }
}
