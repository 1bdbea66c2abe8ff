/*
 * Receives API results for the recharge-warning screen and writes them into the activity's fields,
 * choosing the behaviour by an integer code. Code 0 handles the confirmation answer: on success it
 * stores the new confirmation id and resets the document and submission fields so a fresh upload
 * can start. Code 1 handles the submission answer: on success it deletes the picked images,
 * empties the saved document directory and reloads the status. Any other code applies a status
 * load, but only while the activity is neither finishing nor destroyed.
 */
package app.callback3

import android.widget.Toast
import app.glide.PickedMediaUtils
import com.obdavio.qinghuan.assets.RechargeWarningActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RechargeWarningConfirmation
import com.obdavio.qinghuan.network.RechargeWarningStatus
import java.io.File

internal class RechargeWarningResultHandler(
    private val activity: RechargeWarningActivity,
    private val action: Int
) : (ApiResult<*>) -> Unit {
    override fun invoke(result: ApiResult<*>) {
        when (action) {
            0 -> {
                // Clears the busy flag before inspecting the result, so both success and failure
                // unlock the confirm action.
                activity.isSubmitting = false
                when (result) {
                    is ApiResult.Success -> {
                        // Dropping the kept request id means the next confirmation gets a fresh
                        // one.
                        activity.unusedText = null
                        activity.confirmationId =
                            (result.value as RechargeWarningConfirmation).confirmationId
                        activity.frontDocumentId = null
                        activity.backDocumentId = null
                        activity.submissionId = null
                        activity.remark = ""
                        activity.note = ""
                        activity.isLocked = false
                    }
                    is ApiResult.Failure -> Toast.makeText(activity, result.error.userMessage, Toast.LENGTH_LONG).show()
                }
                activity.renderContent()
            }
            1 -> {
                when (result) {
                    is ApiResult.Success -> {
                        activity.isSubmitting = false
                        // Deletes the picked files before nulling the URIs, because afterwards
                        // nothing here refers to them.
                        activity.frontUri?.let { PickedMediaUtils.deletePickedFile(activity, it) }
                        activity.backUri?.let { PickedMediaUtils.deletePickedFile(activity, it) }
                        activity.frontUri = null
                        activity.backUri = null
                        activity.frontDocumentId = null
                        activity.backDocumentId = null
                        activity.submissionId = null
                        activity.remark = ""
                        activity.note = ""
                        activity.isLocked = false
                        // Drop the locally kept document copies once the review is submitted.
                        File(activity.filesDir, "recharge_warning_documents").listFiles()?.forEach { it.delete() }
                        Toast.makeText(activity, "充值预警审核已提交", Toast.LENGTH_LONG).show()
                        activity.loadStatus()
                    }
                    is ApiResult.Failure -> {
                        val message = result.error.userMessage
                        activity.isSubmitting = false
                        activity.renderContent()
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                    }
                }
            }
            else -> {
                // A late response for a closing screen changes nothing and triggers no redraw.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.isLoading = false
                    when (result) {
                        is ApiResult.Success -> activity.status = result.value as RechargeWarningStatus
                        is ApiResult.Failure -> activity.errorMessage = result.error.userMessage
                    }
                    activity.renderContent()
                }
            }
        }
    }
}
