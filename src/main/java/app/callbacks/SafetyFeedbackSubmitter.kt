/*
 * Runs after evidence upload for a feedback submission. An upload error is shown and stops the
 * submission. Otherwise, the button shows a submitting label and the feedback is sent with only
 * the first uploaded URL, or null when there is none. SubmitNoticeCallback receives the request id
 * and mode 1.
 */
package app.callbacks

import com.obdavio.qinghuan.safety.SafetyCenterActivity
import kotlin.jvm.functions.Function2

class SafetyFeedbackSubmitter(
    private val host: SafetyCenterActivity,
    private val requestId: String,
    private val category: String,
    private val content: String,
    private val contact: String,
) : Function2<List<*>, String?, Unit> {

    override fun invoke(imageUrls: List<*>, errorMessage: String?) {
        val activity = host
        val uploadError = errorMessage
        if (uploadError != null) {
            activity.showError(uploadError)
            return
        }
        activity.submitButton?.text = "提交中…"
        // Extra uploaded URLs beyond the first are not sent with the feedback.
        activity.apiClient.value.submitSafetyFeedback(
            requestId,
            category,
            content,
            contact,
            imageUrls.firstOrNull() as String?,
            SubmitNoticeCallback(activity, requestId, 1),
        )
    }
}
