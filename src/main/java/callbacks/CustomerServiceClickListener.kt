package callbacks

import android.view.View
import com.obdavio.qinghuan.support.CustomerServiceActivity

/** Action 0 goes back through the page history; any other action retries loading the page. */
class CustomerServiceClickListener(val activity: CustomerServiceActivity, val action: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> activity.navigateBack()
            else -> {
                activity.binding.errorContainer.visibility = View.GONE
                activity.binding.loadingIndicator.visibility = View.VISIBLE
                activity.loadServiceUrl()
            }
        }
    }
}
