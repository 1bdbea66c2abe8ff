package app.feed

import android.content.Intent
import android.view.View
import app.auth.AgreementType
import app.auth.LegalLinks
import com.obdavio.qinghuan.match.SpeedMatchActivity
import com.obdavio.qinghuan.people.NearbyActivity
import com.obdavio.qinghuan.people.SearchActivity

class NavClickListener(
    private val presenter: HomeController,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> presenter.selectTab(0)
            1 -> presenter.selectTab(1)
            2 -> {
                // Any tab title other than this exact one opens the community page.
                val st = presenter.tabs[presenter.selectedTabIndex]
                LegalLinks.openLegalPage(
                    presenter.activity,
                    if (st.title == "防诈骗指南") AgreementType.FRAUD else AgreementType.COMMUNITY,
                    null,
                )
            }
            3 -> {
                val context = presenter.activity
                context.startActivity(
                    Intent(context, SpeedMatchActivity::class.java).putExtra("mode", "VOICE"),
                )
            }
            4 -> {
                val context = presenter.activity
                context.startActivity(
                    Intent(context, SpeedMatchActivity::class.java).putExtra("mode", "VIDEO"),
                )
            }
            5 -> {
                val context = presenter.activity
                context.startActivity(
                    Intent(context, SearchActivity::class.java).putExtra("query", ""),
                )
            }
            6 ->
                if (presenter.callState != LocalCallState.ALL) {
                    presenter.callState =
                        LocalCallState.ALL
                    presenter.onStateChanged()
                    presenter.reloadFeed()
                    // Loading is deferred while the screen is not visible.
                    if (presenter.visible) {
                        presenter.loadFeed(currentFilter = presenter.currentFilter())
                    }
                }

            7 ->
                if (presenter.callState != LocalCallState.GODDESS) {
                    presenter.callState =
                        LocalCallState.GODDESS
                    presenter.onStateChanged()
                    presenter.reloadFeed()
                    if (presenter.visible) {
                        presenter.loadFeed(currentFilter = presenter.currentFilter())
                    }
                }

            else -> {
                val context = presenter.activity
                context.startActivity(Intent(context, NearbyActivity::class.java))
            }
        }
    }
}
