package chatflow

import android.content.Context
import app.auth.AuthSessionStore
import app.chat.MediaFiles
import chat.cache.ChatSendQueue
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient
import org.json.JSONObject

/**
 * Sends image and voice messages for the signed-in user. An unsettled media send is kept in
 * "qinghuan_pending_media_v1" (one per owner and peer) so that only that request can be retried,
 * with the same id and any media URL already uploaded, until the server settles it.
 */
class MediaMessageSender(context: Context) {
    val appContext: Context = context.applicationContext
    val api = QinghuanApiClient(appContext)
    val localStore = ChatSendQueue(appContext)
    private val sessionStore = AuthSessionStore(appContext)
    private val prefs = appContext.getSharedPreferences("qinghuan_pending_media_v1", Context.MODE_PRIVATE)

    fun ownerUserId(): String? = sessionStore.loadSession()?.user?.id?.takeIf { it > 0L }?.toString()

    fun pendingFor(ownerUserId: String, targetUserId: String): PendingMediaDraft? = synchronized(LOCK) {
        runCatching {
            val json = JSONObject(prefs.getString("$ownerUserId:$targetUserId", null) ?: return null)
            PendingMediaDraft(
                json.getString("request_id"), json.getString("target_user_id"), json.getString("type"),
                json.getInt("duration"), json.getString("media_url")
            )
        }.getOrNull()
    }

    fun pendingForPeer(peerUserId: String): PendingMediaDraft? {
        val owner = ownerUserId() ?: return null
        return pendingFor(owner, peerUserId.trim())
    }

    fun savePending(ownerUserId: String, pending: PendingMediaDraft): Boolean = synchronized(LOCK) {
        runCatching {
            val json = JSONObject()
                .put("request_id", pending.requestId)
                .put("target_user_id", pending.targetUserId)
                .put("type", pending.type)
                .put("duration", pending.duration)
                .put("media_url", pending.mediaUrl)
            prefs.edit().putString("$ownerUserId:${pending.targetUserId}", json.toString()).commit()
        }.getOrDefault(false)
    }

    /** Ends a send for good: the stored request and its draft file are removed. */
    fun clearPending(ownerUserId: String, targetUserId: String, type: String) {
        synchronized(LOCK) { prefs.edit().remove("$ownerUserId:$targetUserId").commit() }
        discardDraft(ownerUserId, targetUserId, type)
    }

    fun discardDraft(ownerUserId: String, targetUserId: String, type: String) {
        if (ownerUserId == this.ownerUserId()) MediaFiles.deletePendingMedia(appContext, targetUserId, type)
    }

    // The names the upload and send completions (app.chat.UploadCompletion, ResultHandler) and the
    // account cleanup use for this sender, as app.chat.ChatRepository.
    val sendQueue: ChatSendQueue get() = localStore

    val apiClient: QinghuanApiClient get() = api

    fun completeMediaSend(ownerUserId: String, targetUserId: String, type: String) = clearPending(ownerUserId, targetUserId, type)

    /** Stores the uploaded request so a retry skips the upload; false when it could not be saved. */
    fun validateMediaTarget(ownerUserId: String, target: PendingMediaDraft): Boolean = savePending(ownerUserId, target)

    /** Drops every unsettled media send of the account; true when nothing of it is left. */
    fun clearAccount(userId: Long): Boolean = synchronized(LOCK) {
        val prefix = "$userId:"
        val editor = prefs.edit()
        prefs.all.keys.filter { it.startsWith(prefix) }.forEach { editor.remove(it) }
        editor.commit()
    }

    companion object {
        @JvmField
        val USER_ID_PATTERN = Regex("[1-9][0-9]*")

        /** Uploaded media paths as the server returns them, server-relative, e.g. "/uploads/ab12.jpg". */
        @JvmField
        val UPLOAD_PATH_PATTERN = Regex("/uploads/[A-Za-z0-9][A-Za-z0-9._-]*")

        @JvmField
        val LOCK = Any()

        /** "owner:peer" keys of the media sends now running. */
        @JvmField
        val IN_FLIGHT = HashSet<String>()

        /** Releases the in-flight key, then reports the result. */
        @JvmStatic
        fun finish(flightKey: String, result: ApiResult<*>, callback: (ApiResult<*>) -> Unit) {
            synchronized(LOCK) { IN_FLIGHT.remove(flightKey) }
            callback(result)
        }

        val urlPattern: Regex get() = UPLOAD_PATH_PATTERN

        @JvmStatic
        fun deliverResult(flightKey: String, result: ApiResult<*>, callback: (ApiResult<*>) -> Unit) =
            finish(flightKey, result, callback)
    }
}
