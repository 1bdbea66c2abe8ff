/*
 * Handles the document-photo steps of RechargeWarningActivity by kind: 0 takes the URIs picked for
 * the given side and passes the first one on, and any other kind takes the upload result. On
 * success the uploaded object key goes to the warning submission, and on failure the screen is
 * reset to allow another try.
 */
package app.callback3

import android.net.Uri
import android.widget.Toast
import com.obdavio.qinghuan.assets.RechargeWarningActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RechargeWarningDocumentUpload

class RechargeDocumentCallback(
    private val activity: RechargeWarningActivity,
    private val side: String,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                // An empty pick list gives null, and the callback then does nothing.
                val uri = (p1 as List<Uri>).firstOrNull()
                if (uri != null) activity.onPhotoSelected(side, uri)
            }

            else -> when (val result = p1 as ApiResult<RechargeWarningDocumentUpload>) {
                is ApiResult.Success -> {
                    // The key is stored in activity.note before submitWarning, which receives that
                    // same value.
                    activity.note = result.value.objectKey
                    activity.submitWarning(side, activity.note)
                }

                is ApiResult.Failure -> {
                    val message = "身份证国徽面上传失败：${result.error.userMessage}"
                    // Clearing isSubmitting before renderContent lets the screen leave its
                    // submitting state, and the toast then shows the error text.
                    activity.isSubmitting = false
                    activity.renderContent()
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
