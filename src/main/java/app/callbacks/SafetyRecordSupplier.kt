/*
 * A Function0 whose mode picks one of three actions for SafetyRecordDetailActivity. Mode 0 returns
 * a new API client. Mode 1 rebuilds a RemoteSafetyRecord from the activity's intent extras. Any
 * other mode shows a revoke confirmation dialog and returns Unit.
 */
package app.callbacks

import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.RemoteSafetyRecord
import com.obdavio.qinghuan.safety.SafetyRecordDetailActivity

class SafetyRecordSupplier(val activity: SafetyRecordDetailActivity, val mode: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        var value: Any? = null
        when (mode) {
            0 -> {
                value = QinghuanApiClient(activity)
            }
            1 -> {
                // A missing string extra becomes an empty string, attachment_count defaults to 0
                // and evidence_urls to an empty list. A blank or missing direction becomes
                // "submitted".
                value = RemoteSafetyRecord(activity.intent.getStringExtra("record_id") ?: "", activity.intent.getStringExtra("request_id") ?: "", activity.intent.getStringExtra("kind") ?: "", activity.intent.getStringExtra("target") ?: "", activity.intent.getStringExtra("category") ?: "", activity.intent.getStringExtra("status") ?: "", activity.intent.getStringExtra("created_at") ?: "", activity.intent.getStringExtra("reply") ?: "", activity.intent.getStringExtra("contact") ?: "", activity.intent.getStringExtra("content") ?: "", activity.intent.getIntExtra("attachment_count", 0), direction = activity.intent.getStringExtra("direction").orEmpty().ifBlank { "submitted" }, reporterId = activity.intent.getStringExtra("reporter_id") ?: "", reporterNickname = activity.intent.getStringExtra("reporter_nickname") ?: "", evidenceUrls = activity.intent.getStringArrayListExtra("evidence_urls") ?: emptyList<String>())
            }
            else -> {
                // Any kind other than "feedback" gets the complaint wording in the title and
                // message.
                val isFeedback = activity.record.kind == "feedback"
                val title = if (isFeedback) {
                    "撤销反馈？"
                } else {
                    "撤销投诉？"
                }
                val message = if (isFeedback) {
                    "撤销后该条反馈状态将变为用户已撤销。"
                } else {
                    "撤销后该条投诉状态将变为用户已撤销。"
                }
                val listener = RevokeRecordListener(activity, isFeedback)
                // Only the confirm button has a listener; RevokeRecordListener gets the activity
                // and isFeedback to carry out the revoke.
                StyledDialog(activity, DialogSpec(title, message, null, null, -1, null, "确认撤销", listener, "取消", null, true, true, null)).show()
                value = Unit
            }
        }
        return value
    }
}
