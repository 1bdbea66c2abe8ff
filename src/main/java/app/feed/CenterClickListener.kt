/*
 * Routes taps on the message-center screen to one of seven actions, chosen by the action code
 * given at construction. Every action works on the shared ConversationViewModel: toggling manage
 * mode, refreshing, opening call history, friend messages or visitors, collapsing the alerts card,
 * or marking all read.
 */
package app.feed

import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.obdavio.qinghuan.call.CallHistoryActivity
import app.social.ListMode
import messages.inbox.MessageCategory
import prefs.StringFormatter
import navigation.MessageCenterNavigator
import listing.UserListNavigator

class CenterClickListener(
    val owner: ConversationViewModel,
    val action: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            0 -> {
                // The label is set after the flag flips, so it shows the new state: entering
                // manage mode shows the done label and leaving it shows the manage label. The list
                // is then rebuilt for that mode.
                owner.manageMode = !owner.manageMode
                (owner.binding.manageButton as TextView).text = if (owner.manageMode) "完成" else "管理"
                owner.renderConversationList()
            }
            1 -> owner.refresh()
            2 -> StringFormatter.startActivityChecked(owner.activity, "context", owner.activity, CallHistoryActivity::class.java)
            3 -> MessageCenterNavigator.open(owner.activity, MessageCategory.FRIENDS, "review")
            4 -> UserListNavigator.open(owner.activity, ListMode.VISITORS)
            5 -> {
                owner.alertsCollapsed = !owner.alertsCollapsed
                owner.updateAlertsCard()
            }
            else -> {
                // Marking everything read is only allowed once summary and conversations are in sync
                if (owner.markingRead || owner.summaryLoading || owner.conversationsLoading || !owner.summaryReady || !owner.conversationsLoaded) {
                    Toast.makeText(owner.activity, "请等待服务消息与会话同步完成", Toast.LENGTH_SHORT).show()
                } else {
                    // markingRead is set and the button disabled before the request, so a second
                    // tap during the call hits the guard above and only shows the wait toast.
                    owner.markingRead = true
                    owner.binding.readAllButton.isEnabled = false
                    owner.api.readAllCenterMessages("all", callback = ConversationResultHandler(owner, 3))
                }
            }
        }
    }

}
