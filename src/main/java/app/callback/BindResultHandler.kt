/*
 * Receives results for the invite-bind screen. In mode 0 the value must be an ApiResult. In any
 * other mode it must be a List whose first element, if present, is a Uri. A successful submission
 * closes the screen, and a failed one goes back to the form through resetInputs with a message.
 */
package app.callback

import android.net.Uri
import android.widget.Toast
import app.glide.PickedMediaUtils
import com.obdavio.qinghuan.invite.InviteBindActivity
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult

/**
 * 邀请绑定页的回调：mode 0 处理绑定申请的提交结果，其余 mode 处理选中的邀约截图。
 */
class BindResultHandler(
    val activity: InviteBindActivity,
    val mode: Int,
) : Function1<Any?, Any> {
    override fun invoke(value: Any?): Any {
        when (mode) {
            0 -> {
                // The flag is cleared before the result is checked, so a new submission is
                // possible after either outcome.
                activity.submitting = false
                when (val result = value as ApiResult<*>) {
                    is ApiResult.Success -> {
                        Toast.makeText(activity, "绑定申请已提交审核", Toast.LENGTH_LONG).show()
                        activity.finish()
                    }
                    is ApiResult.Failure -> {
                        // A network failure may still have reached the server, so the user is sent
                        // to the records instead of being told the request failed.
                        val message =
                            if (result.error is ApiFailure.Network) {
                                "绑定结果尚未确认，请在记录中查看"
                            } else {
                                result.error.userMessage
                            }
                        activity.resetInputs(message)
                    }
                }
                return Unit
            }
            else -> {
                // Only the first Uri is used. An empty list or a null first element returns early
                // and leaves the current selection untouched.
                val uri = (value as List<*>).firstOrNull() as Uri? ?: return Unit
                // The old selection is passed to PickedMediaUtils.deletePickedFile before it is
                // replaced.
                activity.selectedImageUri?.let { PickedMediaUtils.deletePickedFile(activity, it) }
                activity.selectedImageUri = uri
                // Padding is removed so the chosen screenshot fills the whole view.
                activity.proofView.setPadding(0, 0, 0, 0)
                activity.proofView.setImageURI(uri)
                activity.proofView.contentDescription = "已选择邀约截图，点击更换"
                return Unit
            }
        }
    }
}
