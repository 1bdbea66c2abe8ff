/*
 * Runs after evidence upload for a safety report. An upload error is shown and stops the
 * submission. Otherwise, the button shows a submitting label and the report is sent with every
 * uploaded URL. SubmitNoticeCallback receives the constructor's targetId and mode 0.
 */
package app.callbacks

import com.obdavio.qinghuan.safety.SafetyCenterActivity
import kotlin.jvm.functions.Function2

class SafetyReportSubmitter(
    private val host: SafetyCenterActivity,
    private val targetId: String,
    private val category: String,
    private val content: String,
) : Function2<List<*>, String?, Unit> {

    override fun invoke(imageUrls: List<*>, errorMessage: String?) {
        val activity = host
        val uploadError = errorMessage
        if (uploadError != null) {
            activity.showError(uploadError)
            return
        }
        activity.submitButton?.text = "提交中…"
        // The constructor's targetId goes first and the activity's current targetId second. The
        // URL list is cast to List<String> without a check.
        activity.apiClient.value.submitSafetyReport(
            targetId,
            activity.targetId.value,
            category,
            content,
            imageUrls as List<String>,
            SubmitNoticeCallback(activity, targetId, 0),
        )
    }
}
