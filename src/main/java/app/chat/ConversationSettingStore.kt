package app.chat

import android.content.Context
import app.auth.AuthSessionStore
import com.bumptech.glide.c_2
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.RemoteConversationSetting
import org.json.JSONObject
import java.util.UUID

/**
 * Sends a conversation's settings (remark, mute, pin) for the signed-in user. A change the server
 * has not confirmed is kept per account and peer in "qinghuan_pending_conversation_setting_v1", so
 * a retry of the same change reuses its request id; ResultHandler settles it.
 */
class ConversationSettingStore(context: Context) {
    private val appContext = context.applicationContext
    private val sessionStore = AuthSessionStore(appContext)
    val apiClient = QinghuanApiClient(appContext)
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun updateConversationSetting(
        setting: RemoteConversationSetting,
        callback: (ApiResult<RemoteConversationSetting>) -> Unit
    ) {
        val accountScope = currentAccountScope()
            ?: return callback(ApiResult.Failure(ApiFailure.Unauthorized()))
        val peerUserId = setting.peerUserId.trim()
        val requested = setting.copy(
            peerUserId = peerUserId,
            remarkName = ConversationSettingRules.sanitizeRemark(setting.remarkName)
        )
        // One change per peer at a time; every exit after the add goes through deliver.
        val added = synchronized(lock) { inFlight.add(peerUserId) }
        if (!added) {
            callback(ApiResult.Failure(ApiFailure.Business(-1, "会话设置正在提交，请稍候")))
            return
        }
        val prepared = synchronized(lock) {
            val stored = readPending(accountScope, peerUserId)
            // The same unconfirmed change keeps its request id, so the server applies it once.
            if (stored != null && ConversationSettingPolicy.matches(stored.setting, requested)) {
                stored
            } else {
                PendingConversationSetting(UUID.randomUUID().toString(), requested)
                    .takeIf { writePending(accountScope, it) }
            }
        }
        if (prepared == null) {
            deliver(peerUserId, ApiResult.Failure(ApiFailure.Configuration("无法安全保存会话设置，请稍后重试")), callback)
            return
        }
        val handler = ResultHandler(prepared, this, peerUserId, "会话设置未生效", callback)
        apiClient.updateConversationSetting(prepared.requestId, prepared.setting) { result ->
            handler(
                when (result) {
                    is ApiResult.Success -> ApiResult.Success(result.value.setting)
                    is ApiResult.Failure -> result
                }
            )
        }
    }

    /** The server confirmed the change for [peerUserId]; it is no longer kept. */
    fun markSettled(peerUserId: String) {
        val accountScope = currentAccountScope() ?: return
        synchronized(lock) { prefs.edit().remove(key(accountScope, peerUserId)).commit() }
    }

    /** Drops every unconfirmed change of the account [accountScope]; true when nothing of it is left. */
    fun clearAccountScope(accountScope: String): Boolean = clearPrefix("$accountScope:")

    /** Drops unconfirmed changes kept under the account's plain user id by an earlier version. */
    fun clearLegacyOwner(ownerUserId: String): Boolean = clearPrefix("$ownerUserId:")

    private fun clearPrefix(prefix: String): Boolean = synchronized(lock) {
        val editor = prefs.edit()
        prefs.all.keys.filter { it.startsWith(prefix) }.forEach { editor.remove(it) }
        editor.commit()
    }

    private fun currentAccountScope(): String? =
        sessionStore.loadSession()?.user?.id?.takeIf { it > 0L }?.let { c_2.s(it) }

    private fun readPending(accountScope: String, peerUserId: String): PendingConversationSetting? = runCatching {
        val json = JSONObject(prefs.getString(key(accountScope, peerUserId), null) ?: return null)
        PendingConversationSetting(
            json.getString("request_id"),
            RemoteConversationSetting(
                json.getString("peer_user_id"),
                json.getString("remark_name"),
                json.getBoolean("muted"),
                json.getBoolean("pinned"),
                0L
            )
        )
    }.getOrNull()

    private fun writePending(accountScope: String, pending: PendingConversationSetting): Boolean = runCatching {
        val json = JSONObject()
            .put("request_id", pending.requestId)
            .put("peer_user_id", pending.setting.peerUserId)
            .put("remark_name", pending.setting.remarkName)
            .put("muted", pending.setting.muted)
            .put("pinned", pending.setting.pinned)
        prefs.edit().putString(key(accountScope, pending.setting.peerUserId), json.toString()).commit()
    }.getOrDefault(false)

    companion object {
        private const val PREFS_NAME = "qinghuan_pending_conversation_setting_v1"

        @JvmField
        val lock = Any()

        /** Peers whose setting change is now being sent. */
        private val inFlight = HashSet<String>()

        private fun key(accountScope: String, peerUserId: String) = "$accountScope:$peerUserId"

        /** Releases the peer's in-flight change, then reports the result. */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun deliver(
            peerUserId: String,
            result: ApiResult<*>,
            callback: (ApiResult<RemoteConversationSetting>) -> Unit
        ) {
            synchronized(lock) { inFlight.remove(peerUserId) }
            callback(result as ApiResult<RemoteConversationSetting>)
        }
    }
}
