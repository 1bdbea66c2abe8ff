/*
 * Handles a click on a call-history row for one person: action 0 or 1 opens the chat with that
 * person through ChatNavigator, and any other value opens CallChoiceActivity with the id under
 * person_id.
 */
package app.call2

import android.content.Intent
import android.view.View
import app.feed.HomePerson
import app.util3.ChatNavigator
import com.obdavio.qinghuan.call.CallChoiceActivity
import com.obdavio.qinghuan.call.CallHistoryActivity

class CallHistoryClickListener(
    private val activity: CallHistoryActivity,
    private val target: HomePerson,
    private val action: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> ChatNavigator.openChat(activity, target.personId)
            1 -> ChatNavigator.openChat(activity, target.personId)
            else -> activity.startActivity(
                Intent(activity, CallChoiceActivity::class.java)
                    .putExtra("person_id", target.personId),
            )
        }
    }
}
