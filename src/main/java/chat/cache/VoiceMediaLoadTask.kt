/*
 * Runs on a worker thread to produce a playable temporary copy of one voice clip, then reports the
 * outcome on the main thread. It derives a cache key from the clip's identity. It decrypts the
 * cached file when both that file and its index row exist. If either is missing, or the read
 * fails, it deletes both and downloads afresh through VoiceMediaCache. The bytes go to a uniquely
 * named temporary file and reach the callback as Ready with a cleanup action, or as Failure on any
 * exception.
 */
package chat.cache

import app.callbacks.FeedbackSubmitAction
import callbacks.ApiResultHandler
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase_Impl
import java.io.File

class VoiceMediaLoadTask(
    val voiceCache: VoiceMediaCache,
    val ownerHash: String,
    val url: String,
    val contentHash: String,
    val byteCount: Long,
    val peerUserId: String,
    val mimeType: String,
    val callback: ApiResultHandler,
) : Runnable {
    override fun run() {
        val result = runCatching {
            // The same owner, URL, hash and size always map to the same file; changing any one of
            // them gives a new key and a new file name.
            val mediaKey = VoiceMediaCache.sha256Hex(
                "$ownerHash|chat-voice|$url|$contentHash|$byteCount".toByteArray(Charsets.UTF_8),
            )
            val context = voiceCache.appContext
            val cacheFile = File(context.cacheDir, "qinghuan-media/$ownerHash/chat-voice/$mediaKey.bin")
            val cacheStore = ChatCacheDatabase.limitConfig.getDatabase(
                context,
                ownerHash,
            ).getCacheStore()
            // A null result means the entry is handled as a cache miss, even if the file exists.
            val existingRecord = com.bumptech.glide.c_2.u(
                cacheStore.database as ChatCacheDatabase_Impl,
                true,
                false,
                CacheQuery(ownerHash, mediaKey, 3),
            ) as CachedMediaIndex?
            val encryptedBytes = if (cacheFile.isFile && existingRecord != null) {
                // Empty or oversized files are rejected before reading into memory; any failure
                // here or in decryptVoice falls into getOrElse.
                runCatching {
                    check(
                        (cacheFile.length() in 1..VoiceMediaCache.MAX_ENCRYPTED_MEDIA_BYTES),
                    )
                    cacheFile.readBytes()
                }.mapCatching { encrypted -> voiceCache.decryptVoice(ownerHash, encrypted) }
                    .getOrElse {
                        // File and record are removed before downloading again so a bad entry is
                        // not reused; a download exception propagates to the outer runCatching and
                        // becomes Failure.
                        cacheFile.delete()
                        cacheStore.deleteRecord(
                            ownerHash,
                            mediaKey,
                        )
                        voiceCache.downloadVoice(
                            ownerHash,
                            peerUserId,
                            mediaKey,
                            url,
                            contentHash,
                            mimeType,
                            byteCount,
                            cacheFile,
                            cacheStore,
                        )
                    }.also {
                        // Runs after both a cache hit and a recovery download. The Int cast throws
                        // ClassCastException on any other result type, which turns the whole load
                        // into Failure.
                        com.bumptech.glide.c_2.u(
                            cacheStore.database as ChatCacheDatabase_Impl,
                            false,
                            true,
                            MediaIndexUpdate(ownerHash, mediaKey, true, System.currentTimeMillis()),
                        ) as Int
                    }
            } else {
                cacheFile.delete()
                cacheStore.deleteRecord(
                    ownerHash,
                    mediaKey,
                )
                voiceCache.downloadVoice(
                    ownerHash,
                    peerUserId,
                    mediaKey,
                    url,
                    contentHash,
                    mimeType,
                    byteCount,
                    cacheFile,
                    cacheStore,
                )
            }

            // encryptedBytes holds the plaintext from decryptVoice or downloadVoice. The nanoTime
            // suffix keeps repeated loads of one clip from sharing a temporary file.
            val temporaryFile = File(
                context.cacheDir,
                "qinghuan-media/tmp/$ownerHash-$mediaKey-${System.nanoTime()}.m4a",
            )
            VoiceMediaCache.writeFileAtomically(temporaryFile, encryptedBytes)
            val cleanup = FeedbackSubmitAction(3, temporaryFile, voiceCache, ownerHash, mediaKey)
            Ready(temporaryFile, cleanup)
        }.getOrElse { Failure("语音缓存或播放准备失败") }
        // The callback always runs on the main looper, with either Ready or Failure.
        voiceCache.mainHandler.post { callback.onApiResult(result) }
    }
}
