/*
 * Loads one peer's remark, mute and pin from the local chat cache on one background thread shared
 * by all instances, then posts the result to the main looper. The handle returned by load only
 * suppresses the callback; the read itself still runs.
 */
package chatflow

import android.content.Context
import android.os.Handler
import android.os.Looper
import chat.cache.ChatCacheStore
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiRequestHandle
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RemoteConversationSetting
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reads the conversation settings of one peer (remark, mute, pin) from the cached conversation
 * list, off the main thread. A peer without a cached conversation has the plain settings.
 */
class PeerSettingsRepository(context: Context) {
    private val store = ChatCacheStore(context.applicationContext)
    private val mainHandler = Handler(Looper.getMainLooper())

    fun load(peerUserId: String, callback: (ApiResult<RemoteConversationSetting>) -> Unit): ApiRequestHandle {
        val cancelled = AtomicBoolean(false)
        EXECUTOR.execute {
            // Any exception while reading becomes a Configuration failure.
            val result: ApiResult<RemoteConversationSetting> = runCatching {
                // Without a cache account the result is an Unauthorized failure, not default
                // settings.
                val account = store.currentAccount() ?: return@runCatching ApiResult.Failure(ApiFailure.Unauthorized())
                val cached = store.database(account).queryRecord(account.ownerHash, peerUserId)
                val conversation = cached?.let(ChatCacheStore::conversationFromCache)
                // A peer with no cached row still succeeds: empty remark, not muted, not pinned,
                // time 0.
                ApiResult.Success(
                    RemoteConversationSetting(
                        peerUserId, conversation?.remarkName.orEmpty(), conversation?.muted ?: false,
                        conversation?.pinned ?: false, cached?.serverTimeSeconds ?: 0L
                    )
                )
            }.getOrElse { ApiResult.Failure(ApiFailure.Configuration("本机会话设置读取失败")) }
            // The callback runs on the main thread and is dropped if cancel came before this post
            // ran.
            mainHandler.post { if (!cancelled.get()) callback(result) }
        }
        return ApiRequestHandle { cancelled.set(true) }
    }

    companion object {
        /** One reader thread shared by every chat screen. */
        private val EXECUTOR = Executors.newSingleThreadExecutor()
    }
}
