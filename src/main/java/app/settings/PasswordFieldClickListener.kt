/*
 * A single click listener whose behaviour is fixed by the constructor chosen. Mode 0 toggles
 * plain-text display of both password fields and relabels the toggle. Mode 1 validates the two
 * fields and starts a password change. The private constructor keeps the extra arguments as Any,
 * and onClick casts them back by mode, so only the public constructors pair each mode with the
 * right types.
 */
package app.settings

import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.TextView
import callbacks.ResultCallback
import com.obdavio.qinghuan.settings.AccountSecurityActivity
import kotlin.jvm.internal.Ref

class PasswordFieldClickListener private constructor(
    private val mode: Int,
    private val passwordField: EditText,
    private val repeatField: EditText,
    private val contextValue: Any,
    private val actionValue: Any
) : View.OnClickListener {
    constructor(
        visible: Ref.BooleanRef,
        passwordField: EditText,
        repeatField: EditText,
        toggle: TextView
    ) : this(0, passwordField, repeatField, visible, toggle)

    constructor(
        passwordField: EditText,
        repeatField: EditText,
        activity: AccountSecurityActivity,
        submit: TextView
    ) : this(1,passwordField, repeatField, activity, submit)

    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val visible = contextValue as Ref.BooleanRef
                val toggle = actionValue as TextView
                visible.element = !visible.element
                listOf(passwordField, repeatField).forEach { field ->
                    val selection = field.selectionStart.coerceAtLeast(0)
                    field.transformationMethod = if (visible.element) {
                        null
                    } else {
                        PasswordTransformationMethod.getInstance()
                    }
                    field.setSelection(selection.coerceAtMost(field.length()))
                }
                toggle.text = if (visible.element) "隐藏" else "显示"
            }
            else -> {
                val activity = contextValue as AccountSecurityActivity
                val submit = actionValue as TextView
                val currentPassword = passwordField.text.toString()
                val newPassword = repeatField.text.toString()
                when {
                    // The first field must pass PasswordRules; the second must pass and also equal
                    // the first, so "abc123" and "abc124" put the error on the second field.
                    !PasswordRules.isValid(currentPassword) -> {
                        passwordField.error = "密码需要 6–20 位"
                    }
                    !PasswordRules.isValid(newPassword) || currentPassword != newPassword -> {
                        repeatField.error = "两次密码不一致"
                    }
                    else -> {
                        // The button is disabled before the request is sent, so further taps
                        // cannot start a second change while it stays disabled.
                        submit.isEnabled = false
                        submit.alpha = 0.62f
                        submit.text = "提交中…"
                        activity.apiClient.changePassword(
                            currentPassword,
                            newPassword,
                            ResultCallback(
                                passwordField, repeatField, activity,
                                submit, 6, false))
                    }
                }
            }
        }
    }
}
