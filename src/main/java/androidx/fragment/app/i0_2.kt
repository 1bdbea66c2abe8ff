package androidx.fragment.app

import android.app.Activity
import androidx.activity.OnBackPressedCallback
import com.obdavio.qinghuan.auth.OneClickProtocolActivity
import com.obdavio.qinghuan.settings.SafetySettingsActivity
import com.obdavio.qinghuan.support.CustomerServiceActivity

/**
 * The screens' back handling, chosen by [kind]: 2 the main screen and 7 the forced-update gate go to
 * the background and stay as they are; 5 the safety settings close through their own check; 6 the
 * support page and 10 the one-click agreement page step back through the page history first.
 */
class i0_2(private val activity: Activity, private val kind: Int) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        when (kind) {
            5 -> (activity as SafetySettingsActivity).tryFinish()
            6 -> (activity as CustomerServiceActivity).navigateBack()
            10 -> {
                val webView = (activity as OneClickProtocolActivity).webView
                if (webView != null && webView.canGoBack()) webView.goBack() else activity.finish()
            }
            else -> activity.moveTaskToBack(true)
        }
    }
}
