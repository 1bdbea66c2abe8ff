package sollatix

import android.view.View
import android.widget.FrameLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.obdavio.qinghuan.people.UserProfileActivity

/**
 * Moves the profile's back and more buttons below the status bar and lifts the bottom actions and
 * the content's bottom padding above the navigation bar. Each value is the layout's own value plus
 * the current inset, so repeated passes do not add up.
 */
class ProfileInsetsListener(
    private val activity: UserProfileActivity,
    private val contentBottomPadding: Int,
    private val backTopMargin: Int,
    private val moreTopMargin: Int,
    private val actionsBottomMargin: Int,
) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
        val navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
        val binding = activity.binding
        (binding.backButton.layoutParams as FrameLayout.LayoutParams).let {
            it.topMargin = backTopMargin + statusBars.top
            binding.backButton.layoutParams = it
        }
        (binding.moreButton.layoutParams as FrameLayout.LayoutParams).let {
            it.topMargin = moreTopMargin + statusBars.top
            binding.moreButton.layoutParams = it
        }
        (binding.actionsLayout.layoutParams as FrameLayout.LayoutParams).let {
            it.bottomMargin = actionsBottomMargin + navBars.bottom
            binding.actionsLayout.layoutParams = it
        }
        binding.contentLayout.setPadding(
            binding.contentLayout.paddingLeft,
            binding.contentLayout.paddingTop,
            binding.contentLayout.paddingRight,
            contentBottomPadding + navBars.bottom,
        )
        return insets
    }
}
