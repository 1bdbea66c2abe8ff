/*
 * Handles taps for two different views, and the public constructor used fixes the mode: one opens
 * a post from the dynamic feed, the other acts on a row in the social user list. The private
 * constructor stores untyped fields, which each mode casts back.
 */
package app.feed

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import com.obdavio.qinghuan.assets.MembershipActivity
import com.obdavio.qinghuan.people.UserProfileActivity
import com.obdavio.qinghuan.social.SocialUserListActivity
import app.util3.EdgeToEdgeHelper

class ProfileClickListener private constructor(
    val mode: Int,
    val flag: Boolean,
    val target: Any,
    val data: Any?,
    val extra: Any?
) : View.OnClickListener {

    constructor(controller: DynamicFeedController, flag: Boolean, post: DynamicPost, authorName: String) :
        this(0, flag, controller, post, authorName)

    constructor(flag: Boolean, activity: SocialUserListActivity, row: LinearLayout, person: HomePerson?) :
        this(1, flag, activity, row, person)

    override fun onClick(view: View?) {
        when (mode) {
            0 -> {
                val controller = target as DynamicFeedController
                val post = data as DynamicPost
                val authorName = extra as String
                // When flag is set, the post opens as a copy carrying the given author name;
                // otherwise the post is passed unchanged.
                EdgeToEdgeHelper.openPost(controller.activity, if (flag) post.copy(authorName = authorName) else post)
            }
            else -> {
                val context = target as SocialUserListActivity
                val view = data as LinearLayout
                val person = extra as HomePerson?
                if (flag) {
                    context.startActivity(Intent(context, MembershipActivity::class.java))
                } else if (view.isClickable && person != null) {
                    val personId = person.personId
                    context.startActivity(
                        Intent(
                            context,
                            UserProfileActivity::class.java
                        ).putExtra("person_id", personId)
                    )
                }
            }
        }
    }

}
