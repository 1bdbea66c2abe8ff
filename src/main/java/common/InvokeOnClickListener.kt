package common

import android.view.View

/** A click listener that runs [action]; [kind] numbers the call site. */
class InvokeOnClickListener(
    @JvmField val kind: Int,
    @JvmField val action: () -> Any?,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        action()
    }
}
