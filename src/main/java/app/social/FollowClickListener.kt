/*
 * Handles a tap on a social list row and picks one action in priority order. It opens the
 * membership screen when membership is required, the person's profile in visitor mode, and
 * otherwise toggles following of the entry's person.
 */
package app.social

import android.content.Intent
import android.widget.TextView
import callbacks.ResultCallback
import com.obdavio.qinghuan.assets.MembershipActivity
import com.obdavio.qinghuan.network.RemotePerson
import com.obdavio.qinghuan.network.RemoteSocialEntry
import com.obdavio.qinghuan.people.UserProfileActivity
import com.obdavio.qinghuan.social.SocialUserListActivity

class FollowClickListener(
    private val membershipRequired: Boolean,
    private val activity: SocialUserListActivity,
    private val person: RemotePerson?,
    private val entry: RemoteSocialEntry,
    private val followButton: TextView,
) : android.view.View.OnClickListener {

    override fun onClick(view: android.view.View) {
        when {
            membershipRequired -> activity.startActivity(Intent(activity, MembershipActivity::class.java))
            person != null && activity.mode == ListMode.VISITORS -> activity.startActivity(
                Intent(activity, UserProfileActivity::class.java)
                    .putExtra("person_id", person.id),
            )
            // Disabling the button first stops repeated taps from sending more toggles, and this
            // class never enables it again. When person is null and no membership is required, the
            // tap does nothing.
            person != null -> entry.person?.let { targetPerson ->
                followButton.isEnabled = false
                activity.apiClient.toggleFollow(
                    targetPerson.id,
                    ResultCallback(followButton, entry, targetPerson, activity),
                )
            }
        }
    }
}
