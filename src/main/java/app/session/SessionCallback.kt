package app.session

import android.app.Activity
import android.content.Intent
import app.auth.AuthSessionStore
import com.obdavio.qinghuan.auth.LoginActivity

/**
 * Ends the sign-out (kind 13): whatever the server answered, the saved session is cleared and the
 * sign-in screen opens in a fresh task.
 */
class SessionCallback(
    private val store: AuthSessionStore,
    private val activity: Activity,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        store.clearSession()
        activity.startActivity(
            Intent(activity, LoginActivity::class.java)
                .putExtra("notice", "")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
        activity.finish()
    }
}
