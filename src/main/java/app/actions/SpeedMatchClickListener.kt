/*
 * Handles taps on the speed-match screen, with kind choosing the action: close, retry-or-close
 * depending on the phase, retry, open the matched person's profile, or confirm a call. The last
 * two do nothing while no person is matched. The call branch shows a confirmation dialog whose
 * confirm button uses DialogClickListener kind 0 to start the call.
 */
package app.actions

import android.content.Intent
import android.view.View
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import com.obdavio.qinghuan.match.SpeedMatchActivity
import com.obdavio.qinghuan.people.UserProfileActivity

class SpeedMatchClickListener(private val activity: SpeedMatchActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> activity.finish()
            // After a failed match this button retries with startSpeedMatch(true); in any other
            // phase it closes the screen.
            1 -> if (activity.phase == SpeedMatchState.FAILED) activity.startSpeedMatch(true) else activity.finish()
            2 -> activity.startSpeedMatch(true)
            3 -> activity.matchedPerson?.let { matchedPerson ->
                activity.startActivity(
                    Intent(activity, UserProfileActivity::class.java).putExtra("person_id", matchedPerson.personId),
                )
            }
            else -> activity.matchedPerson?.let { matchedPerson ->
                val cost = when (activity.getCallMode().ordinal) {
                    0 -> matchedPerson.voiceCharge
                    1 -> matchedPerson.videoCharge
                    else -> throw NoWhenBranchMatchedException()
                }
                // A negative charge is shown as 0, so -3 gives 0金币/分钟, and a missing charge shows
                // a pending-cost text instead of a number.
                val costText = cost?.coerceAtLeast(0)?.let { coins -> "${coins}金币/分钟" } ?: "费用待确认"
                StyledDialog(
                    activity,
                    DialogSpec(
                        "发起${activity.getCallMode().label}通话",
                        costText,
                        null,
                        null,
                        -1,
                        null,
                        "发起通话",
                        DialogClickListener(activity, matchedPerson, 0),
                        "取消",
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
