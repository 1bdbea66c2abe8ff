package feed

import android.content.DialogInterface
import android.content.Intent
import app.call2.CallMode
import app.feed.HomePerson
import com.obdavio.qinghuan.call.CallActivity

/** Confirm button of the call quote dialog; kind 0 opens the call screen for person in mode. */
class CallConfirmAction(
    private val launcher: CallLauncher,
    private val person: HomePerson,
    private val mode: CallMode,
    private val kind: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> launcher.activity.startActivity(
                Intent(launcher.activity, CallActivity::class.java)
                    .putExtra("person_id", person.personId)
                    .putExtra("mode", mode.name),
            )
        }
    }
}
