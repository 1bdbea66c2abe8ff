package app.tasks

import android.widget.Toast
import com.obdavio.qinghuan.messages.MessageCenterActivity
import com.obdavio.qinghuan.network.ApiResult

/**
 * Ends a request started from a screen; kind 5 is MessageCenterActivity's "clear category": the
 * input is unlocked and, once cleared, the list is read again from the first page.
 */
class RequestCallback(private val owner: Any, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        val activity = owner as MessageCenterActivity
        activity.inputLocked = false
        if (activity.isFinishing || activity.isDestroyed) return
        when (val answer = result as ApiResult<*>) {
            is ApiResult.Success -> {
                Toast.makeText(activity, "已清空", Toast.LENGTH_SHORT).show()
                activity.loadMessages(true)
            }
            is ApiResult.Failure -> Toast.makeText(activity, answer.error.userMessage, Toast.LENGTH_SHORT).show()
        }
        activity.updateHeader()
    }
}
