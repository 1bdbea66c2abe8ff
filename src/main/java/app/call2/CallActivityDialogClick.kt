/*
 * Handles dialog buttons on the call screen: indexes 0 and 1 just finish it, and any other index
 * opens the wallet first.
 */
package app.call2

import android.content.DialogInterface
import android.content.Intent
import com.obdavio.qinghuan.assets.WalletActivity
import com.obdavio.qinghuan.call.CallActivity

/** CallActivity 对话框按钮的点击处理，index 决定执行哪一项。 */
class CallActivityDialogClick(val activity: CallActivity, val index: Int) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        when (index) {
            0 -> activity.finish()
            1 -> activity.finish()
            else -> {
            // 打开钱包页后关闭通话页
            activity.startActivity(Intent(activity, WalletActivity::class.java))
            activity.finish()
        }
        }
    }
}
