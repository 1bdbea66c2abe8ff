/*
 * One click listener serves the credential login screen's buttons, with mode choosing the action:
 * open support, switch between code and password login, send an SMS code or open password reset,
 * log in, or open the other login screen. Sending a code disables the summary view and hands the
 * reply to LoginResultCallback in mode 2. That callback re-enables the view on failure or starts
 * the resend countdown on success.
 */
package app.auth

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.Toast
import app.callback.DialogClickHandler
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import com.obdavio.qinghuan.auth.CredentialLoginActivity
import com.obdavio.qinghuan.auth.LoginActivity
import com.obdavio.qinghuan.auth.PasswordResetActivity
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.support.CustomerServiceActivity

class LoginModeClickListener(val activity: CredentialLoginActivity, val mode: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (mode) {
            0 -> { // Support button
                activity.startActivity(Intent(activity, CustomerServiceActivity::class.java))
            }
            1 -> { // Switch to sms mode
                activity.switchMode(LoginMode.CODE)
            }
            2 -> { // Switch to password mode
                activity.switchMode(LoginMode.PASSWORD)
            }
            3 -> { // Send sms code, or open password reset in password mode
                if (activity.mode == LoginMode.CODE) {
                    val phone = activity.binding.secondaryInput.text.toString()
                    // Accepts 11 digits that start with 1 and then 3 to 9, such as 13800138000;
                    // anything else shows a toast and sends nothing.
                    val error = if (phone.matches(Regex("^1[3-9]\\d{9}$"))) null else "请输入正确的手机号"
                    if (error != null) {
                        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show()
                    } else {
                        // Disabled so a second code cannot be requested while this request is
                        // pending.
                        activity.binding.summaryView.isEnabled = false
                        (activity.apiClient as QinghuanApiClient).sendLoginCode(activity.binding.secondaryInput.text.toString().trim(), LoginResultCallback(activity, 2))
                    }
                } else {
                    activity.startActivity(Intent(activity, PasswordResetActivity::class.java))
                }
            }
            4 -> { // Login button; asks for agreement consent first
                // An unchecked consent box opens a dialog with the two agreement links instead of
                // logging in; submitLogin runs only when the box is checked.
                if (!activity.binding.checkBox.isChecked) {
                    val dialogMessage = LegalLinks.createLinkedText("登录前请阅读并同意《服务协议》和《隐私政策》。", AgreementLinkHandler(activity, 2), AgreementLinkHandler(activity, 3), Color.rgb(217, 47, 121))
                    val clickListener = DialogClickHandler(activity, 9)
                    val spec = DialogSpec("请阅读并同意协议", dialogMessage, null, null, -1, null, "同意并登录", clickListener, "暂不同意", null, true, true, null)
                    StyledDialog(activity, spec).show()
                } else {
                    activity.submitLogin()
                }
            }
            else -> { // Open LoginActivity from credential login
                // Any mode other than 0 to 4 lands here.
                activity.startActivity(Intent(activity, LoginActivity::class.java).putExtra("from_credential_login", true))
            }
        }
    }
}
