/*
 * Handles asynchronous results for the profile setup screen, with step choosing the branch. Step 0
 * takes an avatar upload result and either sends the returned url to updateAvatar or rolls the
 * avatar back and reports the failure. Step 1 takes the list of picked image uris and launches the
 * crop screen for the first one. Any other step clears the session and returns to login. Each
 * branch casts its argument, so the caller must pass the type that step expects.
 */
package app.auth

import android.content.Intent
import android.net.Uri
import callbacks.ApiResultHandler
import app.network.trustedConfig
import app.ui.widget.showTransientNotice
import app.util2.AppUtils
import com.obdavio.qinghuan.auth.ProfileSetupActivity
import com.obdavio.qinghuan.chat.ChatImageCropActivity
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.TrustedQinghuanUrlPolicy
import com.obdavio.qinghuan.network.UploadResult
import kotlin.NoWhenBranchMatchedException

internal class ProfileSetupCallback(
    private val activity: ProfileSetupActivity,
    private val step: Int,
) : Function1<Any?, Unit> {
    override fun invoke(any: Any?): Unit = when (step) {
        0 -> {
            val apiResult = any as ApiResult<*>
            // Results that arrive after the activity is finishing or destroyed are dropped, so no
            // UI is touched.
            if (!activity.isFinishing && !activity.isDestroyed) {
                if (apiResult is ApiResult.Success) {
                    val url = (apiResult.value as UploadResult).url
                    // A null from safeUploadPath means the url is not accepted for the trusted
                    // host. Note that the unmodified url, not uploadedPath, is what goes to
                    // updateAvatar.
                    val uploadedPath = TrustedQinghuanUrlPolicy.safeUploadPath(url, trustedConfig(activity).trustedHost)
                    if (uploadedPath == null) {
                        activity.setLoading(false)
                        showTransientNotice(activity.binding.root, "服务器返回了无效头像地址，请重新选择")
                    } else {
                        activity.apiClient.updateAvatar(url, ApiResultHandler(activity, url, 19))
                    }
                } else {
                    // A result that is neither Success nor Failure ends in
                    // NoWhenBranchMatchedException.
                    if (apiResult !is ApiResult.Failure) throw NoWhenBranchMatchedException()
                    // On failure, the local avatar is deleted and the preview is reloaded, so the
                    // screen drops the picked image.
                    AppUtils.deleteAvatar(activity)
                    activity.setLoading(false)
                    activity.loadAvatarPreview()
                    val apiFailure = apiResult.error
                    // Unauthorized sends the user to login with the failure's message. Any other
                    // failure only shows a notice.
                    if (apiFailure is ApiFailure.Unauthorized) {
                        activity.navigateToLogin(apiFailure.userMessage)
                    } else {
                        showTransientNotice(activity.binding.root, apiFailure.userMessage)
                    }
                }
            }
            Unit
        }
        1 -> {
            val selectedUris = any as List<Uri>
            // An empty list does nothing. Extra uris after the first are ignored.
            selectedUris.firstOrNull()?.let { uri ->
                val intent = Intent(activity, ChatImageCropActivity::class.java)
                    .putExtra("purpose", "avatar")
                    .putExtra("source_uri", uri.toString())
                    .addFlags(1)
                activity.avatarCropLauncher.launch(intent)
            }
            Unit
        }
        else -> {
            val apiResult = any as ApiResult<*>
            // The session is cleared whatever the result holds, before going to login with an
            // empty message.
            activity.sessionStore.clear()
            activity.navigateToLogin("")
        }
    }
}
