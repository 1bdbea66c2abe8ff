/*
 * Handles dialog button clicks for many screens, with the type code choosing both the owner's cast
 * and the action. The which argument is never read, so a listener does the same thing on any
 * button it is attached to. Owners include screen controllers as well as activities, and several
 * actions start a network request whose result is handled by another type-coded callback. A few
 * branches guard against repeat taps with a state flag before starting work.
 */
package app.callback

import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast
import app.auth.AuthSessionStore
import app.feed.DynamicFeedController
import app.feed.EncounterController
import app.feed.FeedReloadAction
import app.feed.RecommendCallback
import app.profile.RealPersonPhotoHandler
import app.session.SessionCallback
import app.tasks.RequestCallback
import com.obdavio.qinghuan.assets.MembershipActivity
import com.obdavio.qinghuan.assets.WalletActivity
import com.obdavio.qinghuan.auth.CredentialLoginActivity
import com.obdavio.qinghuan.auth.LoginActivity
import com.obdavio.qinghuan.invite.InvitationActivity
import com.obdavio.qinghuan.people.NearbyActivity
import com.obdavio.qinghuan.profile.RealPersonVerificationActivity
import com.obdavio.qinghuan.profile.VerificationActivity
import com.obdavio.qinghuan.settings.SettingsActivity
import com.obdavio.qinghuan.match.SpeedMatchActivity
import com.obdavio.qinghuan.messages.MessageCenterActivity
import messages.inbox.MessageCategory

/**
 * Dialog button handlers for several screens, selected by type.
 */
class DialogClickHandler(
    private val owner: Any,
    private val type: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (type) {
            0 -> {
                val activity = owner as InvitationActivity
                // Passing true marks the reload as user-initiated, so ApiResultHandler shows the
                // bind-record dialog again when it finishes.
                activity.loadBindRecords(true)
            }
            1 -> {
                val owner = owner as DynamicFeedController
                val outer = RecommendCallback(owner, 0)
                // While locked is set, further taps do nothing. render runs before the reload
                // starts, so the locked state is drawn first.
                if (!owner.locked) {
                    owner.locked = true
                    owner.render()
                    outer.invoke(FeedReloadAction(owner, null, 0))
                }
            }
            2 -> {
                val owner = owner as EncounterController
                val activity = owner.activity
                activity.startActivity(Intent(activity, MembershipActivity::class.java))
            }
            3 -> {
                val activity = owner as SpeedMatchActivity
                activity.finish()
            }
            4 -> {
                val activity = owner as MessageCenterActivity
                // Input is locked and the header updated before the request, and RequestCallback
                // type 5 receives the outcome.
                activity.inputLocked = true
                activity.updateHeader()
                // The system category sends "0" with the current tab. Any other category sends "1"
                // and no tab.
                activity.apiClient.clearCenterMessages(
                    if (activity.currentCategory == MessageCategory.SYSTEM) "0" else "1",
                    if (activity.currentCategory == MessageCategory.SYSTEM) activity.currentTab else null,
                    RequestCallback(activity, 5)
                )
            }
            5 -> {
                val activity = owner as NearbyActivity
                activity.onPromptConfirmed()
            }
            6 -> {
                val owner = owner as RealPersonVerificationActivity
                // Without a chosen image, or while an upload is running, the tap does nothing.
                val uri = owner.imageUri ?: return
                if (owner.uploading) return
                owner.uploading = true
                owner.renderContent()
                owner.client.uploadImage(uri, RealPersonPhotoHandler(owner, 1))
            }
            7 -> {
                val activity = owner as SettingsActivity
                val store = AuthSessionStore(activity)
                // With no stored session, the network logout is skipped. Local session data is
                // cleared, and login opens in a fresh task, so the back stack is cleared.
                store.loadSession() ?: run {
                    store.clearSession()
                    activity.startActivity(Intent(activity, LoginActivity::class.java)
                        .putExtra("notice", "")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    activity.finish()
                    return
                }
                Toast.makeText(activity, "正在安全退出…", Toast.LENGTH_SHORT).show()
                // With a session, logout goes through the server, and SessionCallback type 13
                // handles the reply.
                activity.apiClient.logout(SessionCallback(store, activity, 13))
            }
            8 -> {
                val activity = owner as WalletActivity
                activity.startActivity(Intent(activity, VerificationActivity::class.java))
            }
            else -> {
                val activity = owner as CredentialLoginActivity
                // The agreement checkbox is ticked from code before the login is submitted.
                activity.binding.checkBox.isChecked = true
                activity.submitLogin()
            }
        }
    }
}
