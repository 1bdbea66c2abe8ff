/*
 * Handles clicks in the message center according to kind. Kind 0 closes the activity and kind 1
 * reloads messages with clearing enabled. Any other kind opens a confirmation dialog for clearing
 * the current category, whose confirm button is wired to DialogClickHandler kind 4.
 */
package messages.inbox

import android.view.View
import app.callback.DialogClickHandler
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import com.obdavio.qinghuan.messages.MessageCenterActivity
import prefs.StringFormatter

class MessageCenterClickListener(
    val activity: MessageCenterActivity,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> activity.finish()
            1 -> activity.loadMessages(true)
            else -> if (activity.loaded && activity.totalCount > 0 && !activity.syncing && !activity.inputLocked) {
                StyledDialog(
                    activity,
                    DialogSpec(
                        StringFormatter.concat("\u6e05\u7a7a", MessageCenterActivity.categoryTitle(activity.currentCategory), "\uff1f"),
                        "\u8fd9\u4f1a\u5220\u9664\u5f53\u524d\u5206\u7c7b\u7684\u5e73\u53f0\u6d88\u606f\uff0c\u65e0\u6cd5\u64a4\u9500\u3002",
                        null,
                        null,
                        -1,
                        null,
                        "\u786e\u8ba4\u6e05\u7a7a",
                        DialogClickHandler(activity, 4),
                        "\u53d6\u6d88",
                        null,
                        true,
                        true,
                        null,
                    ),
                ).show()
            }
        }
    }
}
