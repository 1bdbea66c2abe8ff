/*
 * Forwards a submit result and its record id to the activity; mode 0 uses the report notice text
 * and any other mode the feedback text.
 */
package app.callbacks

import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.safety.SafetyCenterActivity

class SubmitNoticeCallback(val activity: SafetyCenterActivity, val recordId: String, val mode: Int) : Function1<ApiResult<*>, Unit> {
    override fun invoke(result: ApiResult<*>) {
        when (mode) {
            0 -> activity.handleSubmitResult(result, recordId, "举报已提交")
            else -> activity.handleSubmitResult(result, recordId, "反馈已提交")
        }
    }
}
