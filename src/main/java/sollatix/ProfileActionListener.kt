/*
 * A click listener for the profile's call and message buttons, acting on the person it was built
 * with.
 */
package sollatix

import android.content.Intent
import android.view.View
import app.feed.HomePerson
import app.util3.ChatNavigator
import com.obdavio.qinghuan.call.CallChoiceActivity
import com.obdavio.qinghuan.people.UserProfileActivity

/** The profile's bottom actions: 0 call (choose voice or video), 1 send a message. */
class ProfileActionListener(
    private val activity: UserProfileActivity,
    private val person: HomePerson,
    private val action: Int,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Any action other than 0 opens the chat with the person.
        when (action) {
            // The call choice screen receives only the person's id, in the person_id extra.
            0 -> activity.startActivity(Intent(activity, CallChoiceActivity::class.java).putExtra("person_id", person.personId))
            else -> ChatNavigator.openChat(activity, person.personId)
        }
    }
}
