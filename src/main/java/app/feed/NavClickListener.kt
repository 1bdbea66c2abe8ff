/*
 * Routes home-screen clicks to HomeController or to other screens, with kind choosing the action:
 * switching banners, opening the legal page for the current banner, speed match in voice or video
 * mode, search with an empty query, the two list tabs, and the nearby screen for every other kind.
 */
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
            0 -> presenter.onBannerChanged(0)
            1 -> presenter.onBannerChanged(1)
            2 -> {
                // Uses the banner at bannerIndex; one specific label opens the fraud agreement
                // page, and every other label opens the community page.
                val st = presenter.banners[presenter.bannerIndex]
                LegalLinks.openLegalPage(
                    presenter.activity,
                    if (st.label == "防诈骗指南") AgreementType.FRAUD else AgreementType.COMMUNITY,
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
            // Does nothing when ALL is already selected. Otherwise the tabs and cards are redrawn
            // for the new mode first, and a reload for the current route runs only while the
            // controller is active.
            6 ->
                if (presenter.mode != LocalCallState.ALL) {
                    presenter.mode =
                        LocalCallState.ALL
                    presenter.renderTabs()
                    presenter.renderCards()
                    if (presenter.active) {
                        presenter.load(kind = presenter.route)
                    }
                }

            // Mirror of kind 6 for GODDESS mode.
            7 ->
                if (presenter.mode != LocalCallState.GODDESS) {
                    presenter.mode =
                        LocalCallState.GODDESS
                    presenter.renderTabs()
                    presenter.renderCards()
                    if (presenter.active) {
                        presenter.load(kind = presenter.route)
                    }
                }

            else -> {
                val context = presenter.activity
                context.startActivity(Intent(context, NearbyActivity::class.java))
            }
        }
    }
}
