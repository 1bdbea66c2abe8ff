package androidx.fragment.app

import androidx.activity.OnBackPressedCallback
import com.obdavio.qinghuan.auth.OneClickProtocolActivity
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.settings.SafetySettingsActivity
import com.obdavio.qinghuan.support.CustomerServiceActivity
import com.obdavio.qinghuan.system.SystemGateActivity

/** Back-press callback of one of several screens, [b], selected by [a]. Always enabled. */
class i0_2(val b: Any?, val a: Int) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        when (a) {
            2 -> {
                // The tab shell is not closed by back; the task goes to the background and the
                // main screen keeps its state.
                (this.b as MainActivity).moveTaskToBack(true)
            }

            5 -> {
                // Closing is refused while teenager protection is on.
                (this.b as SafetySettingsActivity).tryFinish()
            }

            6 -> {
                // Steps back through the support page's history, then closes.
                (this.b as CustomerServiceActivity).navigateBack()
            }

            7 -> {
                // A required update cannot be skipped: back leaves the app instead of returning
                // to the screen behind the gate.
                (this.b as SystemGateActivity).finishAffinity()
            }

            else -> {
                val b = this.b as OneClickProtocolActivity
                val webView = b.webView
                if (webView != null && webView.canGoBack()) {
                    webView.goBack()
                } else {
                    b.finish()
                }
            }
        }
    }
}
