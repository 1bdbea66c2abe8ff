package app.auth

import android.content.Intent
import android.view.View
import com.obdavio.qinghuan.auth.PasswordResetActivity
import com.obdavio.qinghuan.support.CustomerServiceActivity

/** Action 0 goes back; any other action opens customer service to reset the password. */
class PasswordResetClickListener(val activity: PasswordResetActivity, val action: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> activity.finish()
            else -> activity.startActivity(Intent(activity, CustomerServiceActivity::class.java))
        }
    }
}
