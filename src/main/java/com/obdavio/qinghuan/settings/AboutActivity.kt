/*
 * Builds the About screen by inflating its layout, looking up each required view in turn and
 * copying the found views into an AboutBinding. It fails fast with the resource name of the first
 * view that is absent. Once every view is bound, it shows a fixed version label. The back button
 * closes the screen, and the two legal rows call LegalLinks.openLegalByTitle, each with its own
 * title.
 */
package com.obdavio.qinghuan.settings

import about.AboutBinding
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.auth.LegalLinks
import app.settings.AboutClickListener
import com.obdavio.qinghuan.R
import viewlookup.ViewLookup

/** Static app information and legal entry points. */
class AboutActivity : AppCompatActivity() {

    /**
     * Filled only after every lookup in onCreate succeeds, so reading it before then throws
     * because it is lateinit.
     */
    lateinit var binding: AboutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated with no parent, so the view tree stays detached and becomes the content view
        // only after all lookups pass.
        val root = layoutInflater.inflate(R.layout.activity_about, null, false)
        // Id of the view looked up last, reported when it is missing from the layout
        var missingId = R.id.appLogo
        // The logo is only checked for presence and is not kept in the binding; each later lookup
        // runs only if the previous one found its view.
        if (ViewLookup.findChild(root, R.id.appLogo) as ImageView? != null) {
            missingId = R.id.backButton
            val backButton = ViewLookup.findChild(root, R.id.backButton) as TextView?
            if (backButton != null) {
                missingId = R.id.privacyPolicyButton
                val privacyPolicyButton = ViewLookup.findChild(root, R.id.privacyPolicyButton) as LinearLayout?
                if (privacyPolicyButton != null) {
                    missingId = R.id.serviceAgreementButton
                    val serviceAgreementButton = ViewLookup.findChild(root, R.id.serviceAgreementButton) as LinearLayout?
                    if (serviceAgreementButton != null) {
                        missingId = R.id.versionText
                        val versionText = ViewLookup.findChild(root, R.id.versionText) as TextView?
                        if (versionText != null) {
                            // The binding is assigned before setContentView and before the
                            // listeners, so the click handlers below read a fully populated
                            // binding.
                            val aboutBinding = AboutBinding()
                            aboutBinding.backButton = backButton
                            aboutBinding.privacyPolicyButton = privacyPolicyButton
                            aboutBinding.serviceAgreementButton = serviceAgreementButton
                            aboutBinding.versionText = versionText
                            binding = aboutBinding
                            // The layout root must be a LinearLayout, or this cast throws.
                            setContentView(root as LinearLayout)
                            (binding.versionText as TextView).text = "\u7248\u672c 1.1.0 (9)"
                            (binding.backButton as TextView).setOnClickListener { finish() }
                            (binding.serviceAgreementButton as LinearLayout).setOnClickListener {
                                LegalLinks.openLegalByTitle(this, "\u670d\u52a1\u534f\u8bae", null)
                            }
                            (binding.privacyPolicyButton as LinearLayout).setOnClickListener {
                                LegalLinks.openLegalByTitle(this, "\u9690\u79c1\u653f\u7b56", null)
                            }
                            // The first commit's About handler takes the back button's and the legal rows' taps.
                            (binding.backButton as TextView).setOnClickListener(AboutClickListener(this, 0))
                            (binding.serviceAgreementButton as LinearLayout).setOnClickListener(AboutClickListener(this, 1))
                            (binding.privacyPolicyButton as LinearLayout).setOnClickListener(AboutClickListener(this, 2))
                            // Returning here is the only way out of onCreate that avoids the
                            // exception below.
                            return
                        }
                    }
                }
            }
        }
        // Reached when any lookup yields null. For example, if appLogo and backButton exist but
        // privacyPolicyButton does not, missingId still holds privacyPolicyButton, and that
        // resource name is reported.
        throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(missingId))
    }

}
