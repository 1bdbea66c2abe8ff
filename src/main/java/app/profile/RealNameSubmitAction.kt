/*
 * Provides two actions for real-name verification, chosen by mode. Mode 0 builds the API client.
 * Any other mode reads the name and ID inputs, normalises them and validates each with
 * VerificationSubmissionRules. It then shows a confirmation dialog whose confirm button hands both
 * values to DialogActionListener with mode 2.
 */
package app.profile

import android.widget.Toast
import app.feed.DialogActionListener
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.VerificationSubmissionRules
import com.obdavio.qinghuan.profile.RealNameVerificationActivity

internal class RealNameSubmitAction(
    private val activity: RealNameVerificationActivity,
    private val mode: Int,
) : () -> Any {
    override fun invoke(): Any {
        when (mode) {
            // Lazily creates the activity's API client.
            0 -> return QinghuanApiClient(activity)
            else -> {
                // If nameInput is null, the safe call yields null and toString turns it into the
                // text "null", which is then validated like any other name.
                val name = activity.nameInput?.text.toString().trim()
                // Every whitespace character is removed and letters are uppercased. For example,
                // "12 34x" becomes "1234X".
                val idCard = activity.idInput?.text.toString().filter { !it.isWhitespace() }.uppercase()
                // The name is checked before the ID. Each failure shows its own short toast and
                // returns without opening the dialog.
                if (!VerificationSubmissionRules.validName(name)) {
                    Toast.makeText(activity, "请输入正确的姓名", Toast.LENGTH_SHORT).show()
                    return Unit
                }
                if (!VerificationSubmissionRules.validIdCard(idCard)) {
                    Toast.makeText(activity, "请输入正确的身份证号", Toast.LENGTH_SHORT).show()
                    return Unit
                }
                StyledDialog(
                    activity,
                    DialogSpec(
                        "确认提交实名认证",
                        "信息将提交清欢平台进行阿里云二要素校验，通过后进入后台审核。",
                        null,
                        null,
                        -1,
                        null,
                        "确认提交",
                        DialogActionListener(activity, name, idCard, 2),
                        "取消",
                        null,
                        true,
                        true,
                        null,
                    ),
                ).show()
                // invoke must return Any, so Unit marks the submit path as having no value.
                return Unit
            }
        }
    }
}
