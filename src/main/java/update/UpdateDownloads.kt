/*
 * Drives the forced-update button on SystemGateActivity and starts the download behind it.
 * startOrInstall either reuses a file already on the activity or puts the gate into its
 * downloading state and calls download. download claims a per-package key in
 * MessageQueue.activeKeys, prepares the cache files and enqueues an OkHttp call. That call's
 * ApkDownloadCallback gets the shared flags, key and files, and it reports through two
 * UpdateDownloadCallback objects tagged with the activity's stop count.
 */
package update

import android.view.View
import app.update.ApkDownloadCallback
import app.update.MessageQueue
import app.update.UpdateDownloadCallback
import app.update.UpdateManager
import com.obdavio.qinghuan.network.ApiRequestHandle
import com.obdavio.qinghuan.network.AppVersionInfo
import com.obdavio.qinghuan.system.SystemGateActivity
import okhttp3.Request
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * The forced-update gate's action: installs a package that was already downloaded and verified,
 * otherwise downloads it (ApkDownloadCallback checks type, size, SHA-256, package name and signer)
 * with progress shown on the gate.
 */
internal object UpdateDownloads {
    fun startOrInstall(activity: SystemGateActivity) {
        // A second tap while a download is running does nothing.
        if (activity.downloading) return
        activity.pendingFile?.takeIf(File::isFile)?.let {
            activity.handleDownloadedFile(it)
            return
        }
        val info = activity.currentVersionInfo() ?: return
        val manager = activity.installHelper.value as UpdateManager
        // The activity's stopCount at this moment is handed to both callbacks as the request id.
        val requestId = activity.stopCount
        activity.downloading = true
        activity.actionButton?.apply {
            isEnabled = false
            alpha = 0.58f
            text = "正在下载…"
        }
        activity.statusText?.text = "正在通过 HTTPS 下载更新包…"
        activity.progressBar?.apply {
            isIndeterminate = true
            visibility = View.VISIBLE
        }
        activity.progressLabel?.apply {
            text = "正在下载…"
            visibility = View.VISIBLE
        }
        // Kind 0 is the progress callback and kind 1 the result callback; the returned handle is
        // stored on the activity.
        activity.downloadRequest = manager.download(
            info,
            UpdateDownloadCallback(requestId, activity, 0),
            UpdateDownloadCallback(requestId, activity, 1),
        )
    }

    /**
     * Starts one download of info's package into the app's cache ("updates/"); a second download
     * of the same package while one runs is refused. The handle cancels the call and drops its
     * late result.
     */
    fun UpdateManager.download(
        info: AppVersionInfo,
        progress: UpdateDownloadCallback,
        result: UpdateDownloadCallback,
    ): ApiRequestHandle {
        // The SHA-256 is preferred over the URL, and lowercasing makes differently cased spellings
        // of one hash, such as ABC and abc, share a key.
        val key = info.downloadSha256.ifBlank { info.downloadUrl }.lowercase(Locale.ROOT)
        val busy = AtomicBoolean(false)
        // The check and the add happen under the set's lock, so two concurrent starts cannot both
        // claim the key; busy records that this call owns it.
        synchronized(MessageQueue.activeKeys) {
            if (!MessageQueue.activeKeys.add(key)) {
                // Even the refusal reaches the caller through the main handler, and the NONE
                // handle is returned because no call was made.
                mainHandler.post { result(app.update.UpdateFailure("更新包正在下载，请稍候")) }
                return ApiRequestHandle.NONE
            }
            busy.set(true)
        }
        val directory = File(appContext.cacheDir, "updates").apply { mkdirs() }
        val name = "qinghuan-${info.latestVersionCode}"
        val tempFile = File(directory, "$name.apk.part")
        val targetFile = File(directory, "$name.apk")
        // Leftover partial or finished files for this version are removed before a fresh download.
        tempFile.delete()
        targetFile.delete()
        val pendingFile = AtomicReference<File?>(tempFile)
        val active = AtomicBoolean(true)
        val call = try {
            client.newCall(Request.Builder().url(info.downloadUrl).get().build())
        } catch (e: IllegalArgumentException) {
            UpdateManager.releaseKey(busy, key)
            mainHandler.post { result(app.update.UpdateFailure("更新地址无效")) }
            return ApiRequestHandle.NONE
        }
        call.enqueue(
            ApkDownloadCallback(pendingFile, this, busy, key, active, result, info, tempFile, targetFile, progress)
        )
        return ApiRequestHandle {
            active.set(false)
            call.cancel()
        }
    }
}
