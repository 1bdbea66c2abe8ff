package sollatix

import android.view.View
import com.obdavio.qinghuan.people.SearchActivity

/** The search screen's buttons: 0 goes back; 1 (clear recent) clears the user's recent queries and redraws their chips. */
class ClickListener(private val activity: SearchActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> activity.finish()
            else -> {
                (activity.historyStore as DiscoveryPreferences).clearRecentQueries()
                activity.renderRecentChips()
            }
        }
    }
}
