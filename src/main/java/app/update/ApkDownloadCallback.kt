/*
 * Receives the OkHttp result of an update-package download, writes the body to a temporary file
 * with throttled progress reports, checks it and moves it to the target path. Both outcomes
 * release the busy key through UpdateManager.releaseKey and post the result to the main thread,
 * where flag.compareAndSet(true, false) lets only the first delivery reach the callback.
 * pendingFile names the file to delete on failure and switches from the temp file to the target
 * file after the rename.
 */
package app.update

import app.download.CallMatcher
import app.download.received
import okhttp3.Call
import okhttp3.Callback as HttpCallback
import okhttp3.Response
import com.bumptech.glide.c_2
import com.obdavio.qinghuan.network.AppVersionInfo
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

internal class ApkDownloadCallback(
    private val pendingFile: AtomicReference<File?>,
    private val host: UpdateManager,
    private val busy: AtomicBoolean,
    private val key: String,
    private val flag: AtomicBoolean,
    private val callback: UpdateDownloadCallback,
    private val versionInfo: AppVersionInfo,
    private val tempFile: File,
    private val targetFile: File,
    private val resultCallback: UpdateDownloadCallback,
) : HttpCallback {
    override fun onFailure(call: Call, error: IOException) {
        pendingFile.getAndSet(null)?.delete()
        val result = UpdateFailure("安全更新下载失败，请检查网络后重试")
        UpdateManager.releaseKey(busy, key)
        host.mainHandler.post { if (flag.compareAndSet(true, false)) callback(result) }
    }

    override fun onResponse(call: Call, response: Response) {
        val result = response.use { r ->
            runCatching {
                val body = r.takeIf { it.request.url.isHttps && it.code == 200 }?.body
                checkNotNull(body)
                // Parameters are stripped and the type lowercased before comparing, so
                // "Application/Octet-Stream; charset=binary" is accepted as
                // application/octet-stream.
                check(body.contentType()?.toString().orEmpty().substringBefore(';').trim().lowercase(Locale.ROOT) in setOf("application/vnd.android.package-archive", "application/octet-stream"))
                val bodyLength = body.contentLength()
                // With no declared size the header length must be unknown (-1) or 1..314572800
                // bytes; with a declared size of 5000000 the header must be -1 or exactly 5000000.
                check(if (versionInfo.downloadSizeBytes == 0L) bodyLength == -1L || bodyLength in 1..314572800L else versionInfo.downloadSizeBytes in 1..314572800L && (bodyLength == -1L || bodyLength == versionInfo.downloadSizeBytes))
                // Header length wins when positive, else the declared size, else -1, which makes
                // progress fall back to byte-count throttling.
                val totalBytes = body.contentLength().takeIf { it > 0L } ?: versionInfo.downloadSizeBytes.takeIf { it > 0L } ?: -1L
                val lastReported = Ref.LongRef()
                val lastPercent = Ref.IntRef().apply { element = -1 }
                ApkDownloadCallback.maybePostProgress(totalBytes, lastReported, lastPercent, host, flag, resultCallback, 0L, force = true)
                val download = FileOutputStream(tempFile).use {
                    val received = body.byteStream().use { stream -> CallMatcher.copyWithProgress(stream, it) { downloaded -> ApkDownloadCallback.maybePostProgress(totalBytes, lastReported, lastPercent, host, flag, resultCallback, downloaded, force = false) } }
                    // Syncing the descriptor before the stream closes puts the bytes on disk
                    // before they are verified and renamed.
                    it.fd.sync(); received
                }
                ApkDownloadCallback.maybePostProgress(totalBytes, lastReported, lastPercent, host, flag, resultCallback, download.received, force = true)
                check(CallMatcher.verify(download, versionInfo.downloadSizeBytes, versionInfo.downloadSha256))
                // An existing target file is never overwritten; the throw routes to the failure
                // branch, which deletes it.
                if (!targetFile.exists()) {
                    check(tempFile.renameTo(targetFile))
                    // Retry while the pending file is still the temp file; fail if it was replaced.
                    while (!pendingFile.compareAndSet(tempFile, targetFile)) {
                        check(pendingFile.get() == tempFile)
                    }
                    check(c_2.t(host.appContext, targetFile))
                    UpdateReady(targetFile)
                } else throw IllegalStateException("Check failed.")
            }.getOrElse {
                pendingFile.getAndSet(null)?.delete()
                tempFile.delete()
                targetFile.delete()
                UpdateFailure("更新包的大小、摘要、包名或签名未通过校验")
            }
        }
        UpdateManager.releaseKey(busy, key)
        host.mainHandler.post { if (flag.compareAndSet(true, false)) callback(result) }
    }

    companion object {
        // Posts progress when the percentage changes, or every 512 KiB when the percentage is unknown.
        fun maybePostProgress(
            totalBytes: Long,
            lastReported: Ref.LongRef,
            lastPercent: Ref.IntRef,
            host: UpdateManager,
            flag: AtomicBoolean,
            callback: UpdateDownloadCallback,
            downloaded: Long,
            force: Boolean,
        ) {
            // force skips throttling, so the 0-byte start and the final count are always posted.
            // Example: with an unknown total, lastReported 0 and downloaded 600000, the gap
            // exceeds 524288 and a report goes out.
            val progress = DownloadProgress(downloaded, totalBytes)
            val percent = progress.percent()?.toInt()
            if (!force) {
                if (percent != null) {
                    if (percent == lastPercent.element) return
                } else if (downloaded - lastReported.element < 524288L) return
            }
            lastPercent.element = progress.percent() ?: lastPercent.element
            lastReported.element = downloaded
            // Progress reads the flag without clearing it, so reports stop once a final result has
            // been delivered.
            host.mainHandler.post { if (flag.get()) callback(progress) }
        }
    }
}
