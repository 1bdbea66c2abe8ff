package actionbar

import android.view.Window
import androidx.appcompat.widget.Toolbar

/** An action bar drawn by a toolbar: the window callback it reports to and the toolbar's decor. */
class ToolbarHost(@JvmField val windowCallback: Window.Callback, @JvmField val decor: Decor) {
    class Decor(@JvmField val toolbar: Toolbar)
}
