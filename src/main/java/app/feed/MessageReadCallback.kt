/*
 * Handles the server's answer to marking a notice read in the message center. The screen's input
 * lock is released first. On success the cached notice is marked read, the header and list are
 * redrawn and the person's profile opens; on failure the list is redrawn and the error's message
 * is shown in a toast.
 */
package app.feed

import android.content.Intent
import android.widget.Toast
import com.obdavio.qinghuan.messages.MessageCenterActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RemoteCenterMessage
import com.obdavio.qinghuan.people.UserProfileActivity

/**
 * The answer to reading a notice, by kind: 2 an interaction notice about a person, whose profile
 * opens once the notice is marked read.
 */
class MessageReadCallback(
    private val activity: MessageCenterActivity,
    private val message: RemoteCenterMessage,
    private val personId: String,
    private val kind: Int,
) : (ApiResult<*>) -> Unit {
    override fun invoke(result: ApiResult<*>) {
        when (kind) {
            else -> {
                // Unlocked before the lifecycle check, so input is never left locked even when the
                // screen is closing.
                activity.inputLocked = false
                if (activity.isFinishing || activity.isDestroyed) return
                when (result) {
                    is ApiResult.Success -> {
                        // Set before updateHeader and renderMessages so both count this notice as
                        // read.
                        message.read = true
                        activity.updateHeader()
                        activity.renderMessages()
                        activity.startActivity(Intent(activity, UserProfileActivity::class.java).putExtra("person_id", personId))
                    }
                    is ApiResult.Failure -> {
                        activity.renderMessages()
                        Toast.makeText(activity, result.error.userMessage, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
}
