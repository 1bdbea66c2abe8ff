/*
 * Runs one of four background jobs, chosen by an integer kind, each casting four untyped arguments
 * back to the types its caller packed. Callers must put the arguments in the positions that branch
 * reads, or a cast throws on the worker thread. The gift animation job returns cached bytes or
 * downloads, checks and caches them. The save-image job loads a bitmap with Glide and stores it
 * through MediaFiles, and the chat settings job deletes one cached conversation. Any other kind
 * merges remote conversations into the cache. The first three post their outcome to a main-thread
 * Handler, while the merge posts only when the store is not busy.
 */
package callbacks

import android.graphics.Bitmap
import app.chat.ChatResultCallback
import app.chat.ChatSettingsCallback
import app.chat.ChatTaskRunner
import app.chat.MediaFiles
import app.endpoint.EndpointValidation
import app.feed.ConversationResultHandler
import okhttp3.Request
import chat.cache.Account
import chat.cache.Account as CacheOwner
import chat.cache.CachedConversation
import chat.cache.ChatCacheStore
import chat.cache.ChatSyncRepository
import chat.cache.deleteConversation
import chat.cache.upsertConversation
import com.bumptech.glide.Glide
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase_Impl
import com.obdavio.qinghuan.network.RemoteConversation
import com.obdavio.qinghuan.network.TrustedQinghuanUrlPolicy
import java.io.ByteArrayOutputStream
import java.io.Serializable

class AnimationJob(
    @JvmField val firstArgument: Any,
    @JvmField val secondArgument: Serializable,
    @JvmField val thirdArgument: Any?,
    @JvmField val fourthArgument: Function1<*, *>,
    @JvmField val kind: Int
) : Runnable {

    /**
     * Puts peerId second and account third, matching the reads in the KIND_CHAT_SETTINGS branch.
     * The primary constructor's second slot must be Serializable, which the String peerId
     * satisfies.
     */
    constructor(
        sync: ChatSyncRepository,
        account: Account,
        peerId: String,
        callback: ChatSettingsCallback
    ) : this(sync, peerId, account, callback, KIND_CHAT_SETTINGS)

    override fun run() {
        when (kind) {
            KIND_GIFT_ANIMATION -> {
                val loader = firstArgument as AnimationLoader
                val url = secondArgument as String
                val trustedEndpoint = thirdArgument as EndpointValidation
                @Suppress("UNCHECKED_CAST")
                val callback = fourthArgument as (Result<ByteArray>) -> Unit
                val result = runCatching {
                    // A cache hit returns early from runCatching and skips the network entirely.
                    loader.cache.readCached(url, MEDIA_TYPE)?.let { return@runCatching it }
                    val request = Request.Builder()
                        .url(url)
                        .get()
                        .build()
                    loader.httpClient.newCall(request).execute().use { response ->
                        check(response.isSuccessful)
                        // Checks the final URL after any redirects, not the requested one, against
                        // the same policy AnimationLoader applied before queueing this job.
                        check(
                            TrustedQinghuanUrlPolicy.isSafeGiftAnimationUrl(
                                response.request.url.toString(),
                                trustedEndpoint.normalizedBaseUrl,
                                MEDIA_TYPE
                            )
                        )
                        // A missing header becomes an empty string, which ALLOWED_MIME_TYPES
                        // accepts. Parameters after ';' are dropped, so "application/zip;
                        // charset=x" still matches.
                        val mimeType = response.header("Content-Type")
                            .orEmpty()
                            .substringBefore(';')
                            .trim()
                            .lowercase()
                        check(mimeType in AnimationLoader.ALLOWED_MIME_TYPES)
                        val body = checkNotNull(response.body)
                        // -1 means the server did not send a length
                        check(body.contentLength() in -1L..AnimationCache.MAX_ANIMATION_BYTES)
                        // The declared length may be -1 or may not match the body, so the real
                        // size is checked after every chunk. Reading fails as soon as it passes
                        // the limit, at most one 16 KiB chunk over.
                        val bytes = body.byteStream().use { input ->
                            ByteArrayOutputStream().let { output ->
                                val buffer = ByteArray(16 * 1024)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    output.write(buffer, 0, read)
                                    check(output.size() <= AnimationCache.MAX_ANIMATION_BYTES)
                                }
                                output.toByteArray()
                            }
                        }
                        // This is the same minimum as AnimationCache.MIN_ANIMATION_BYTES.
                        // writeCache may still decline the bytes, for example text starting with
                        // '<', but they are returned to the caller either way.
                        check(bytes.size >= 16)
                        loader.cache.writeCache(bytes, url, MEDIA_TYPE)
                        bytes
                    }
                }
                // A failed check arrives as a failure carrying IllegalStateException; network
                // errors arrive as their own exception.
                loader.mainHandler.post { callback(result) }
            }
            KIND_SAVE_IMAGE -> {
                val runner = firstArgument as ChatTaskRunner
                val appContext = runner.appContext
                val url = secondArgument as String
                val fileName = thirdArgument as String
                val callback = fourthArgument as ChatResultCallback
                val result = runCatching {
                    // submit().get() blocks this worker thread until Glide finishes loading or
                    // throws.
                    val bitmap: Bitmap = Glide.with(appContext).asBitmap().load(url.trim()).submit().get()
                    // A false return from savePendingImage becomes a failure Result through check.
                    check(MediaFiles.savePendingImage(appContext, fileName, bitmap))
                }
                runner.mainHandler.post { callback.onResult(result) }
            }
            KIND_CHAT_SETTINGS -> {
                val sync = firstArgument as ChatSyncRepository
                val account = thirdArgument as Account
                val peerId = secondArgument as String
                val callback = fourthArgument as ChatSettingsCallback
                val result = runCatching {
                    val repository = ChatCacheDatabase.limitConfig.getDatabase(sync.appContext, account.ownerHash).getCacheStore()
                    // The deletion runs as a lambda handed over together with the database
                    // implementation. Its outcome is not inspected, so true only means no
                    // exception was thrown.
                    com.bumptech.glide.c_2.u(repository.database as ChatCacheDatabase_Impl, false, true) { _: Any? ->
                        repository.deleteConversation(account.ownerHash, peerId)
                    }
                    true
                }
                // Any exception collapses to false, so the callback receives no error detail.
                sync.mainHandler.post { callback.onComplete(result.getOrDefault(false)) }
            }
            else -> {
                val store = firstArgument as ChatCacheStore
                @Suppress("UNCHECKED_CAST")
                val conversations = secondArgument as ArrayList<RemoteConversation>
                val owner = thirdArgument as CacheOwner
                val callback = fourthArgument as ConversationResultHandler
                // While the busy flag is set, nothing runs and the callback is not called.
                if (!store.busy.get()) {
                    val merged = runCatching {
                        val repository = store.database(owner)
                        val ownerHash = owner.ownerHash
                        val now = System.currentTimeMillis()
                        // The first pass applies each peer's cached read-through id, if any, to
                        // the incoming conversation before anything is written.
                        val protected = conversations.map { incoming ->
                            val cached = repository.queryRecord(ownerHash, incoming.person.id)
                            ChatCacheStore.applyReadThrough(incoming, cached?.localReadThroughMessageId.orEmpty())
                        }
                        protected.forEach { conversation ->
                            val cached = repository.queryRecord(ownerHash, conversation.person.id)
                            // An existing record keeps its paging fields and gets only new JSON
                            // and a new list sync time. A new peer gets a record with no paging
                            // state and latestSyncedAt 0.
                            val record = cached?.copy(
                                conversationJson = ChatCacheStore.conversationToJson(conversation),
                                conversationListSyncedAt = now
                            ) ?: CachedConversation(
                                ownerHash = owner.ownerHash,
                                peerUserId = conversation.person.id,
                                latestSyncedAt = 0L,
                                oldestCachedId = null,
                                newestCachedId = null,
                                hasMoreBefore = false,
                                nextBeforeId = null,
                                conversationJson = ChatCacheStore.conversationToJson(conversation),
                                conversationListSyncedAt = now
                            )
                            com.bumptech.glide.c_2.u(repository.database as ChatCacheDatabase_Impl, false, true) { _: Any? ->
                                repository.upsertConversation(record)
                            }
                        }
                        ChatCacheStore.sortConversations(protected)
                    }.getOrDefault(ChatCacheStore.sortConversations(conversations))
                    store.mainHandler.post { callback.onResult(merged) }
                }
            }
        }
    }

    /**
     * Kinds 0 to 2 are named here; any other value falls into the conversation merge branch.
     */
    companion object {
        const val KIND_GIFT_ANIMATION = 0
        const val KIND_SAVE_IMAGE = 1
        const val KIND_CHAT_SETTINGS = 2
        private const val MEDIA_TYPE = "svga"
    }
}
