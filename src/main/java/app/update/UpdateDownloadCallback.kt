/*
 * Receives either download progress or a final download result for an update screen, chosen by the
 * type given at construction: type 0 handles DownloadProgress and any other type handles
 * UpdateResult. Both paths compare requestId with the activity's stopCount so that callbacks from
 * an earlier request are ignored. The result path resets the activity's download state and button.
 * It then either shows completion and hands the file to handleDownloadedFile, or shows the failure
 * message.
 */
package app.update

import android.view.View
import android.widget.Toast
import com.obdavio.qinghuan.network.ApiRequestHandle
import com.obdavio.qinghuan.system.SystemGateActivity
import kotlin.jvm.functions.Function1

class UpdateDownloadCallback(private val requestId: Int, private val activity: SystemGateActivity, private val type: Int) : Function1<Any, Unit> {
    override fun invoke(value: Any) {
        when (type) {
            0 -> {
                val progress = value as DownloadProgress
                // Progress is applied only when requestId matches stopCount and downloading is
                // still true; otherwise the update is dropped.
                if (requestId != activity.stopCount || !activity.downloading) {
                } else {
                    val progressPercent = progress.percent()
                    val nnProgressBar = activity.progressBar
                    if (nnProgressBar != null) {
                        // A null percent switches the bar to indeterminate and the label to text
                        // without a number.
                        nnProgressBar.isIndeterminate = progressPercent == null
                        if (progressPercent != null) {
                            nnProgressBar.setProgress(progressPercent, true)
                        }
                    }
                    val nnLabel = activity.progressLabel
                    if (nnLabel != null) {
                        nnLabel.text = if (progressPercent != null) "正在下载 $progressPercent%" else "正在下载…"
                    }
                }
            }
            else -> {
                val result = value as UpdateResult
                // A stale request or a finishing activity cannot use the file, so a ready download
                // is deleted rather than kept.
                if (requestId != activity.stopCount || activity.isFinishing || activity.isDestroyed) {
                    if (result is UpdateReady) {
                        result.file.delete()
                    }
                } else {
                    // The request handle and the downloading flag are cleared before the outcome
                    // branch, so both success and failure leave the button enabled and fully
                    // opaque.
                    activity.downloadRequest = ApiRequestHandle.NONE
                    activity.downloading = false
                    val nnButton = activity.actionButton
                    if (nnButton != null) {
                        nnButton.isEnabled = true
                        nnButton.alpha = 1f
                        nnButton.text = "重新下载并校验"
                    }
                    when (result) {
                        is UpdateReady -> {
                            // pendingFile is stored before handleDownloadedFile runs.
                            activity.pendingFile = result.file
                            val progressBar = activity.progressBar
                            if (progressBar != null) {
                                progressBar.isIndeterminate = false
                                progressBar.setProgress(100)
                            }
                            val label = activity.progressLabel
                            if (label != null) {
                                label.text = "下载完成 100%"
                            }
                            val button = activity.actionButton
                            if (button != null) {
                                button.text = "安装更新"
                            }
                            val status = activity.statusText
                            if (status != null) {
                                status.text = "更新包已通过校验，正在打开系统安装页面。"
                            }
                            activity.handleDownloadedFile(result.file)
                        }

                        is UpdateFailure -> {
                            // On failure the progress widgets are hidden and userMessage is shown
                            // twice: in the status text and as a long toast.
                            val progressBar = activity.progressBar
                            if (progressBar != null) {
                                progressBar.visibility = View.GONE
                            }
                            val label = activity.progressLabel
                            if (label != null) {
                                label.visibility = View.GONE
                            }
                            val status = activity.statusText
                            if (status != null) {
                                status.text = result.userMessage
                            }
                            Toast.makeText(activity, result.userMessage, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }

}
