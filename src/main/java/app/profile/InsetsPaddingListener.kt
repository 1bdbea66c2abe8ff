/*
 * Shifts the profile screen's back and more buttons down by the status bar height, and pads the
 * content's bottom by the navigation bar height. Each value is a fixed base plus the current
 * inset, so repeated inset passes do not add up.
 */
package app.profile

import android.view.View
import android.widget.FrameLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.obdavio.qinghuan.profile.MyProfileActivity

class InsetsPaddingListener(
    private val activity: MyProfileActivity,
    private val bottomPadding: Int,
    private val backTopOffset: Int,
    private val moreTopOffset: Int
) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
        val navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
        
        activity.binding.backButton.let { back ->
            val params = back.layoutParams as FrameLayout.LayoutParams
            // With backTopOffset 12 and a 24 px status bar, the top margin becomes 36. Assigning
            // layoutParams back requests a new layout.
            params.topMargin = backTopOffset + statusBars.top
            back.layoutParams = params
        }
        activity.binding.moreButton.let { more ->
            val params = more.layoutParams as FrameLayout.LayoutParams
            params.topMargin = moreTopOffset + statusBars.top
            more.layoutParams = params
        }
        
        // Only the bottom padding changes; the left, top and right padding are kept as they are.
        activity.binding.contentLayout.let { content ->
            content.setPadding(
                content.paddingLeft,
                content.paddingTop,
                content.paddingRight,
                bottomPadding + navBars.bottom
            )
        }
        
        // The insets are returned unconsumed, so child views still receive them.
        return insets
    }
}
