package screens

import android.view.View
import com.obdavio.qinghuan.main.MainActivity

/** A bottom navigation tab: selects its screen among the tabs. */
class NavTabClickListener(
    private val activity: MainActivity,
    private val tab: View,
    private val navId: Int,
    private val navItems: List<Pair<View, Int>>
) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.selectNavTab(tab, navId, navItems.map { it.first })
    }
}
