/*
 * kind is fixed at construction, and each click acts on the given activity, reading its overview
 * at click time rather than when the listener is built.
 */
package app.callback

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import com.obdavio.qinghuan.invite.InvitationActivity
import com.obdavio.qinghuan.invite.InviteBindActivity

/**
 * 邀请页点击监听器: 0 复制邀请码, 1 关闭页面, 其余打开绑定页.
 */
class InviteClickListener(
    val activity: InvitationActivity,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                val code = activity.overview?.inviteCode.orEmpty()
                // A null overview or blank code does nothing: no clipboard write and no toast.
                if (code.isNotBlank()) {
                    val clipboard =
                        activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("晨曦邀请码", code))
                    Toast.makeText(activity, "邀请码已复制", Toast.LENGTH_SHORT).show()
                }
            }
            1 -> activity.finish()
            else -> activity.startActivity(Intent(activity, InviteBindActivity::class.java))
        }
    }
}
