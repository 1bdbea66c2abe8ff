/*
 * Handles two ProfileEditActivity callbacks, chosen by kind. Kind 0 takes an avatar upload result
 * and submits the URL for review only if TrustedQinghuanUrlPolicy accepts it for the configured
 * trusted host. Otherwise, or on failure, it ends the uploading state and reports the problem. Any
 * other kind sends the first picked image to ChatImageCropActivity through avatarPickerLauncher.
 */
package app.profile

import android.content.Intent
import android.net.Uri
import app.ui.widget.showTransientNotice
import app.util.ActivityUtils
import callbacks.ApiResultHandler
import com.obdavio.qinghuan.chat.ChatImageCropActivity
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.TrustedQinghuanUrlPolicy
import com.obdavio.qinghuan.network.UploadResult
import com.obdavio.qinghuan.profile.ProfileEditActivity

/** kind 0 handles an avatar upload result, otherwise a picked image is sent to cropping. */
class AvatarResultHandler(
    val activity: ProfileEditActivity,
    val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> with(activity) {
                val result = value as ApiResult<UploadResult>
                // The result can arrive after the screen has closed; returning here skips all view
                // and network work, and the uploading state is left as it was.
                if (isFinishing || isDestroyed) return
                when (result) {
                    is ApiResult.Success -> {
                        val url = result.value.url
                        // Only submit the avatar for review when the upload URL is on the trusted host.
                        val safeUrl = TrustedQinghuanUrlPolicy.safeUploadPath(url, ActivityUtils.hostConfig(activity).trustedHost)
                        if (safeUrl == null) {
                            setAvatarUploading(false)
                            showTransientNotice(binding.root, "平台返回了无效头像地址，请重新选择")
                        } else {
                            // The policy result only decides whether to continue; the raw url is
                            // what gets submitted and handed to ApiResultHandler.
                            apiClient.submitAvatarReview(url, ApiResultHandler(this, url, 8))
                        }
                    }
                    is ApiResult.Failure -> {
                            setAvatarUploading(false)
                            val e = result.error
                            // An Unauthorized failure sends the user to login with its message;
                            // every other failure only shows a transient notice.
                            if (e is ApiFailure.Unauthorized) {
                                redirectToLogin(e.userMessage)
                            } else {
                                showTransientNotice(binding.root, e.userMessage)
                            }
                    }
                }
            }
            else -> with(activity) {
                val pickedList = value as List<Uri?>
                // Only the first entry is used, so an empty list or a null first URI launches
                // nothing.
                val picked = pickedList.firstOrNull()
                if (picked != null) {
                    // The source URI travels as a string extra with purpose "avatar", and the crop
                    // screen's result comes back through avatarPickerLauncher.
                    avatarPickerLauncher.launch(
                        Intent(this, ChatImageCropActivity::class.java)
                            .putExtra("purpose", "avatar")
                            .putExtra("source_uri", picked.toString())
                            .addFlags(1),
                    )
                }
            }
        }
    }
}
