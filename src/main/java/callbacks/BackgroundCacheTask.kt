/*
 * Runs one of three background jobs, chosen by a mode fixed in the constructor. The first
 * downloads a gift animation into the animation cache, the second stores one remote chat message
 * and reloads that conversation's cached snapshot, and the third marks a conversation read through
 * a message and rebuilds the sorted conversation list. The untyped target, payload and input
 * fields are cast back inside run for each mode, so each constructor must stay paired with its
 * branch. Results go to the owner's main-thread handler rather than to the caller on the worker
 * thread.
 */
package callbacks

import app.chat.ChatMediaCallback
import app.endpoint.EndpointValidation
import okhttp3.Request
import app.tasks.TaskRunnable
import chat.cache.Account
import chat.cache.Account as Account2
import chat.cache.CachedConversation
import chat.cache.ChatCacheStore
import chat.cache.ChatSyncRepository
import chat.cache.insertMessages
import chat.cache.queryConversations
import chat.cache.upsertConversation
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase
import com.obdavio.qinghuan.network.RemoteChatMessage
import com.obdavio.qinghuan.network.TrustedQinghuanUrlPolicy
import java.io.ByteArrayOutputStream
import java.util.Locale

/**
 * The fields mean different things in each mode. url holds the download URL in mode 0 and a
 * conversation hash in modes 1 and 2. Modes 1 and 2 also use payload and input differently: mode 1
 * puts the account in payload and the message in input, while mode 2 puts the read-through message
 * id in payload and the account in input.
 */
class BackgroundCacheTask private constructor(
    private val mode: Int,
    private val url: String,
    private val target: Any,
    private val payload: Any,
    private val input: Any,
    private val callback: (Result<Any?>) -> Unit,
) : Runnable {

    /**
     * Mode 0. The type arrives already trimmed and lowercased by the loader, and config is the
     * endpoint snapshot the loader resolved before queueing.
     */
    internal constructor(
        loader: GiftAnimationLoader2,
        url: String,
        type: String,
        config: EndpointValidation,
        callback: (Result<Any?>) -> Unit,
    ) : this(0, url, loader, type, config, callback)

    /**
     * Mode 1. The hash becomes url and is used as the conversation hash.
     */
    constructor(
        repo: ChatSyncRepository,
        account: Account,
        hash: String,
        message: RemoteChatMessage,
        callback: ChatMediaCallback,
    ) : this(1, hash, repo, account, message, callback as (Result<Any?>) -> Unit)

    /**
     * Mode 2. payload is the message id the conversation is marked read through.
     */
    constructor(
        store: ChatCacheStore,
        owner: Account2,
        hash: String,
        payload: String,
        callback: (Result<Any?>) -> Unit,
    ) : this(2, hash, store, payload, owner, callback)

    override fun run() {
        when (mode) {
            0 -> {
                val loader = target as GiftAnimationLoader2
                val type = payload as String
                val config = input as EndpointValidation
                // Any failed check or I/O error in this block becomes a failed Result instead of
                // escaping the executor thread.
                val result = runCatching {
                    val cache = loader.animationCache
                    // A cached file is returned only when readCached finds data for the same url
                    // and type; otherwise the download below runs.
                    cache.cacheFile(url, type).takeIf { cache.readCached(url, type) != null }
                        ?: run {
                            val request = Request.Builder()
                            request.url(url)
                            request.get()
                            // execute blocks the executor's single thread until the response
                            // headers arrive.
                            val response = loader.httpClient.newCall(request.build()).execute()
                            // use closes the response on every path, including when a check
                            // throws.
                            response.use {
                                check(response.isSuccessful)
                                // The check uses the final request URL, which can differ from url
                                // after OkHttp follows redirects, so a redirect the URL policy
                                // rejects fails here.
                                check(
                                    TrustedQinghuanUrlPolicy.isSafeGiftAnimationUrl(
                                        response.request.url.toString(),
                                        config.normalizedBaseUrl,
                                        type,
                                    ),
                                )
                                // Parameters are dropped and the value is case-folded, so
                                // "Video/MP4; charset=x" becomes "video/mp4".
                                val contentType = response.header("Content-Type")
                                    ?.substringBefore(';')
                                    ?.trim()
                                    ?.lowercase(Locale.ROOT)
                                    .orEmpty()
                                check(contentType in GiftAnimationLoader2.allowedMimeTypes)
                                val output = ByteArrayOutputStream()
                                val buffer = ByteArray(16 * 1024)
                                val body = response.body ?: error("Required value was null.")
                                val length = body.contentLength()
                                // Bodies larger than 12 MiB are rejected; -1 means an unknown length.
                                check(length in -1..<12L * 1024L * 1024L + 1L)
                                body.byteStream().use { source ->
                                    while (true) {
                                        val read = source.read(buffer)
                                        if (read < 0) break
                                        output.write(buffer, 0, read)
                                        // The running size is rechecked after each chunk because
                                        // an unknown length passes the check above. A 12 MiB + 1
                                        // byte stream fails on the chunk that crosses the limit.
                                        check(output.size().toLong() <= 12L * 1024L * 1024L)
                                    }
                                }
                                val bytes = output.toByteArray()
                                // Bodies shorter than 16 bytes are rejected before anything is
                                // written to the cache.
                                check(bytes.size >= 16)
                                cache.writeCache(bytes, url, type)
                                // Reading the entry back means success is reported only when the
                                // cache can serve what was just written.
                                cache.cacheFile(url, type).takeIf { cache.readCached(url, type) != null }
                                    ?: error("Required value was null.")
                            }
                        }
                }
                // Success or failure is posted to the main looper, so the callback runs on the UI
                // thread.
                loader.mainHandler.post(ResultCallbackRunnable(2, result, callback))
            }

            1 -> {
                val repo = target as ChatSyncRepository
                val account = payload as Account
                val ownerHash = account.ownerHash
                val message = input as RemoteChatMessage
                val chatCallback = callback as ChatMediaCallback
                val result = runCatching {
                    val appContext = repo.appContext
                    // The database is opened per owner hash, which keeps each account's cache
                    // separate.
                    val dao = ChatCacheDatabase.limitConfig.getDatabase(appContext, ownerHash).getCacheStore()
                    // The remote message is converted using the owner hash and the conversation
                    // hash carried in url.
                    val messages = listOf(with(ChatSyncRepository) { message.toCachedMessage(ownerHash, url) })
                    // Writes the message inside a Room write transaction.
                    com.bumptech.glide.c_2.u(dao.database as ChatCacheDatabase, false, true) { _: Any? ->
                        dao.insertMessages(ownerHash, url, messages)
                    }
                    // The reload comes after the insert, so the snapshot includes the new message.
                    repo.loadCachedSnapshot(account, url)
                }
                // getOrNull turns any failure in this branch into a null snapshot for the
                // callback.
                repo.mainHandler.post(TaskRunnable(chatCallback, result.getOrNull(), 19))
            }

            else -> {
                val store = target as ChatCacheStore
                val owner = input as Account2
                val item = payload as String
                // The work runs only while the store's busy flag is clear; when it is set, nothing
                // is posted.
                if (!store.busy.get()) {
                    val result = runCatching {
                        val dao = store.database(owner)
                        val hash = owner.ownerHash
                        val now = System.currentTimeMillis()
                        // When no record exists, the let below is skipped and the result is a
                        // successful null.
                        val cached = dao.queryRecord(hash, url)
                        val roomDatabase = dao.database as ChatCacheDatabase
                        cached?.let {
                            // If the cached JSON does not parse into a conversation, the old JSON
                            // is kept, but the read-through id and read time are still updated.
                            val conversation = ChatCacheStore.conversationFromCache(it)
                                ?.let { remote -> ChatCacheStore.applyReadThrough(remote, item) }
                            val updated = it.copy(
                                conversationJson = conversation
                                    ?.let { remote -> ChatCacheStore.conversationToJson(remote) }
                                    ?: it.conversationJson,
                                localReadThroughMessageId = item,
                                localReadAt = now,
                            )
                            // The upsert runs before the query below, so the returned list
                            // reflects the new read marker.
                            com.bumptech.glide.c_2.u(roomDatabase, false, true) { _: Any? ->
                                dao.upsertConversation(updated)
                            }
                            val records = com.bumptech.glide.c_2.u(roomDatabase, true, false) { _: Any? ->
                                dao.queryConversations(hash)
                            } as List<CachedConversation>
                            // Records that fail to parse are dropped, and each remaining record
                            // gets its own stored read-through id applied before sorting.
                            records
                                .mapNotNull { record ->
                                    ChatCacheStore.conversationFromCache(record)
                                        ?.let { remote ->
                                            ChatCacheStore.applyReadThrough(remote, record.localReadThroughMessageId)
                                        }
                                }
                                .let(ChatCacheStore::sortConversations)
                        }
                    }
                    store.mainHandler.post(androidx.emoji2.text.l_2(store, callback, result.getOrNull(), 22))
                }
            }
        }
    }
}
