package menu

import android.os.Handler
import android.os.Looper

/** A cascading menu: its shown popups, outermost first, and the handler its hover tasks run on. */
class CascadingPopup {
    @JvmField
    val handler = Handler(Looper.getMainLooper())

    @JvmField
    val showingMenus = ArrayList<PopupInfo>()
}
