/*
 * Receives the callbacks of the real-person photo flow, with the stage chosen by mode. Mode 0
 * validates a picked image and stores it as the activity's imageUri. Mode 1 takes the upload
 * result, picks a path the review request accepts and submits it, passing a new handler in mode 2.
 * Any other mode handles that review response: on success it deletes the local pick, sets
 * RESULT_OK and closes the screen.
 */
package app.profile

import android.net.Uri
import android.widget.Toast
import app.glide.PickedMediaUtils
import com.obdavio.qinghuan.network.ApiRequestContract
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.UploadResult
import com.obdavio.qinghuan.profile.RealPersonVerificationActivity

internal class RealPersonPhotoHandler(
    private val activity: RealPersonVerificationActivity,
    private val mode: Int,
) : (Any?) -> Unit {
    override fun invoke(selected: Any?) {
        when (mode) {
            // Picked photo: accept only readable images up to 10MB.
            0 -> {
                // Only the first picked item is used. An empty list returns with no toast and no
                // change.
                val uri = (selected as List<*>).firstOrNull() as Uri? ?: return
                val ok = runCatching {
                    // A missing descriptor, or a length the provider reports as unknown, gives -1.
                    val len = activity.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
                    // Sizes from 1 to 10485760 bytes pass, as does an unknown length of -1.
                    // Reading one byte then confirms that the stream opens and is not empty. A
                    // 0-byte or 11 MB file fails.
                    if ((len in 1..10L * 1024 * 1024) || len == -1L) {
                        activity.contentResolver.openInputStream(uri)?.use { it.read() >= 0 } ?: false
                    } else {
                        false
                    }
                }.getOrDefault(false)
                if (!ok) {
                    PickedMediaUtils.deletePickedFile(activity, uri)
                    Toast.makeText(activity, "图片无法读取或超过 10MB，请重新选择", 1).show()
                    return
                }
                // The previous pick is deleted before it is replaced, so at most one picked file
                // is held.
                activity.imageUri?.let { PickedMediaUtils.deletePickedFile(activity, it) }
                activity.imageUri = uri
                activity.renderContent()
            }
            // Upload finished: submit the first path the review request accepts.
            1 -> {
                val result = selected as ApiResult<*>
                when (result) {
                    is ApiResult.Success -> {
                        val value = result.value as UploadResult
                        val reviewPath = listOf(value.url, Uri.parse(value.fullUrl).encodedPath.orEmpty())
                            .firstOrNull { candidate ->
                                runCatching { ApiRequestContract.realPersonReview(candidate) }.isSuccess
                            }
                            ?.trim()
                        if (reviewPath == null) {
                            activity.showUploadError("照片上传结果无效，请重新选择")
                            return
                        }
                        // The review response comes back to this class in mode 2, which handles
                        // the final success or error.
                        activity.apiClient.value.submitRealPersonReview(reviewPath, RealPersonPhotoHandler(activity, 2))
                    }
                    is ApiResult.Failure -> activity.showUploadError("照片上传失败：" + result.error.userMessage)
                }
            }
            else -> {
                val result = selected as ApiResult<*>
                when (result) {
                    is ApiResult.Success -> {
                        // Success clears the local file and imageUri and resets uploading before
                        // finishing, so nothing is left pending.
                        activity.imageUri?.let { PickedMediaUtils.deletePickedFile(activity, it) }
                        activity.imageUri = null
                        activity.uploading = false
                        activity.setResult(android.app.Activity.RESULT_OK)
                        Toast.makeText(activity, "已提交真人审核", 1).show()
                        activity.finish()
                    }
                    is ApiResult.Failure -> activity.showUploadError(result.error.userMessage)
                }
            }
        }
    }
}
