/*
 * For mode 0 it reads the intent's mode as a ListMode, for mode 1 it builds an API client, and for
 * any other value it opens the membership screen and yields Unit.
 */
package app.social

import android.content.Intent
import com.obdavio.qinghuan.assets.MembershipActivity
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.social.SocialUserListActivity

class SocialUserListProvider(
    private val activity: SocialUserListActivity,
    private val mode: Int,
) : () -> Any {
    override fun invoke(): Any = with(activity) {
    when (this@SocialUserListProvider.mode) {
        // A missing or unknown name makes valueOf throw, and the result falls back to FOLLOWING.
        0 -> intent.getStringExtra("mode")
            .let { raw -> runCatching { ListMode.valueOf(raw.orEmpty()) }.getOrNull() }
            ?: ListMode.FOLLOWING
        1 -> QinghuanApiClient(this)
        else -> startActivity(Intent(this, MembershipActivity::class.java))
    }
}
}
