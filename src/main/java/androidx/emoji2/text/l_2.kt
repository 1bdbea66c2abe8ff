package androidx.emoji2.text

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.widget.Toast
import app.callback.InvitePosterTask
import app.callback3.RechargeImageCompressor
import app.chat.MediaFiles
import app.feed.HomePerson
import app.glide.PickedMediaUtils
import callbacks.AnimationCache
import callbacks.GiftAnimationLoader
import callbacks.SvgSanitizer
import chat.cache.ChatCacheStore
import chat.cache.MediaIndexUpdate
import chat.cache.VoiceMediaCache
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase_Impl
import com.obdavio.qinghuan.assets.RechargeWarningActivity
import com.obdavio.qinghuan.chat.ChatActivity
import com.obdavio.qinghuan.invite.InvitationPosterActivity
import com.obdavio.qinghuan.network.TrustedQinghuanUrlPolicy
import com.obdavio.qinghuan.network.onFailure
import com.obdavio.qinghuan.network.onSuccess
import okhttp3.Request
import lf.ActivityUtils
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/** Runnable that performs one of several posted actions on [b], [c] and [d], selected by [a]. */
class l_2(val b: Any?, val c: Any?, val d: Any?, val a: Int) : Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (a) {
            1 -> {
                // Loads one SVG gift animation on the loader's thread; the cache is tried first.
                val b = this.b as GiftAnimationLoader
                val url = this.c as String
                val callback = this.d as (Result<String>) -> Unit
                val result = runCatching {
                    val bytes = b.resourceLoader.readCached(url, "svg") ?: run {
                        val request = Request.Builder().url(url).get().build()
                        b.httpClient.newCall(request).execute().use { response ->
                            check(response.isSuccessful)
                            // The policy is checked again on the URL that actually answered,
                            // so a redirect cannot leave the trusted host.
                            val endpoint = ActivityUtils.endpointStatus(b.appContext)
                            check(
                                TrustedQinghuanUrlPolicy.isSafeGiftAnimationUrl(
                                    response.request.url.toString(), endpoint.normalizedBaseUrl, "svg"
                                )
                            )
                            val body = checkNotNull(response.body)
                            // -1 means the server sent no length; the read below still stops at
                            // the limit.
                            check(body.contentLength() in -1L..AnimationCache.MAX_SVG_ANIMATION_BYTES)
                            val downloaded = body.byteStream().use { input ->
                                val output = ByteArrayOutputStream()
                                val buffer = ByteArray(16 * 1024)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    output.write(buffer, 0, read)
                                    check(output.size() <= AnimationCache.MAX_SVG_ANIMATION_BYTES)
                                }
                                output.toByteArray()
                            }
                            check(AnimationCache.isValidPayload("svg", downloaded))
                            b.resourceLoader.writeCache(downloaded, url, "svg")
                            downloaded
                        }
                    }
                    // Only the sanitized markup reaches the caller.
                    checkNotNull(SvgSanitizer.sanitize(bytes.toString(Charsets.UTF_8)))
                }
                // The callback always runs on the main thread, with the markup or the failure.
                b.mainHandler.post { callback(result) }
            }

            2 -> {
                // Writes the poster as PNG to the file the user picked (before Android 10); the
                // outcome goes back to the main thread, null meaning failure.
                val b = this.b as InvitationPosterActivity
                val uri = this.c as Uri
                val poster = this.d as Bitmap
                val written = runCatching {
                    b.contentResolver.openOutputStream(uri)?.use { out ->
                        check(poster.compress(Bitmap.CompressFormat.PNG, 100, out))
                    } ?: error("Unable to open poster output")
                }.isSuccess
                b.runOnUiThread(InvitePosterTask(b, if (written) uri else null, 1))
            }

            4 -> {
                // Delivers a locally answered result unless its handle was cancelled meanwhile.
                val cancelled = this.b as AtomicBoolean
                val callback = this.c as (Any?) -> Unit
                val result = this.d as Pair<*, *>
                if (!cancelled.get()) {
                    callback(result.first)
                }
            }

            14 -> {
                // Compresses both identity documents off the main thread, then uploads the front;
                // the activity's back upload and submission follow once the front is accepted.
                val activity = this.b as RechargeWarningActivity
                val front = this.c as Uri
                val back = this.d as Uri
                val frontFile = RechargeImageCompressor.compressDocument(activity, front, "front")
                val backFile = frontFile?.let { RechargeImageCompressor.compressDocument(activity, back, "back") }
                if (frontFile == null || backFile == null) {
                    // Nothing is uploaded unless both documents were prepared.
                    frontFile?.delete()
                    activity.runOnUiThread {
                        activity.submissionId = null
                        activity.isSubmitting = false
                        Toast.makeText(activity, "证件照片处理失败，请重新选择", Toast.LENGTH_LONG).show()
                        activity.renderContent()
                    }
                    return
                }
                // Reuses the ID from an earlier attempt with the same photo, if there was one.
                val frontId = activity.frontDocumentId ?: UUID.randomUUID().toString().also { activity.frontDocumentId = it }
                activity.apiClient.uploadRechargeWarningDocument(
                    clientDocumentId = frontId,
                    confirmationId = activity.confirmationId,
                    side = "front",
                    file = frontFile,
                ) { frontResult ->
                    activity.runOnUiThread {
                        frontResult.onSuccess { document ->
                            activity.uploadBackDocument(backFile, document.md5)
                        }.onFailure { error ->
                            activity.submissionId = null
                            activity.isSubmitting = false
                            Toast.makeText(activity, "上传失败：${error.message ?: error.toString()}", Toast.LENGTH_LONG).show()
                            activity.renderContent()
                        }
                    }
                }
            }

            17 -> {
                // Compresses the picked image into the peer's pending image draft, then sends it
                // from the main thread.
                val activity = this.b as ChatActivity
                val target = this.c as HomePerson
                val uri = this.d as Uri
                val saved = runCatching {
                    val resolver = activity.contentResolver
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
                    check(bounds.outWidth > 0 && bounds.outHeight > 0)
                    // Power-of-two sampling first, then an exact scale, so the draft stays within
                    // the 2048 px per side that savePendingImage accepts.
                    var sample = 1
                    while (maxOf(bounds.outWidth / sample, bounds.outHeight / sample) > 4096) sample *= 2
                    val decoded = resolver.openInputStream(uri)?.use {
                        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
                    } ?: error("Unable to decode picked image")
                    val orientation = resolver.openInputStream(uri)?.use {
                        runCatching {
                            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
                    } ?: ExifInterface.ORIENTATION_NORMAL
                    val oriented = MediaFiles.rotateBitmap(decoded, orientation)
                    val largest = maxOf(oriented.width, oriented.height)
                    val bitmap = if (largest > 2048) {
                        val factor = 2048f / largest
                        Bitmap.createScaledBitmap(
                            oriented,
                            (oriented.width * factor).toInt().coerceAtLeast(1),
                            (oriented.height * factor).toInt().coerceAtLeast(1),
                            true
                        )
                    } else {
                        oriented
                    }
                    MediaFiles.savePendingImage(activity, target.personId, bitmap)
                }.getOrDefault(false)
                activity.runOnUiThread {
                    // The picked copy is no longer needed once the draft is written.
                    PickedMediaUtils.deletePickedFile(activity, uri)
                    if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    activity.setMediaSending(false)
                    if (saved) {
                        activity.sendMedia(0, "image")
                    } else {
                        Toast.makeText(activity, "图片处理失败，请重新选择", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            18 -> {
                // Playback of a prepared voice is over: its index row is marked as no longer in
                // use, so cache trimming may take it. A failure leaves the row as it was.
                val cache = this.b as VoiceMediaCache
                val ownerHash = this.c as String
                val mediaKey = this.d as String
                runCatching {
                    val cacheStore = ChatCacheDatabase.limitConfig.getDatabase(cache.appContext, ownerHash).getCacheStore()
                    com.bumptech.glide.c_2.u(
                        cacheStore.database as ChatCacheDatabase_Impl,
                        false,
                        true,
                        MediaIndexUpdate(ownerHash, mediaKey, false, System.currentTimeMillis()),
                    )
                }
            }

            22 -> {
                // Hands the cached conversation list to its callback on the main thread; a store
                // that became busy meanwhile drops it.
                val store = this.b as ChatCacheStore
                val callback = this.c as (Any?) -> Unit
                if (!store.busy.get()) {
                    callback(this.d)
                }
            }
        }
    }
}
