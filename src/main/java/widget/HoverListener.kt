package widget

import android.view.MenuItem
import menu.MenuEntry
import menu.MenuModel

/** Told when the pointer enters or leaves an item of a menu. */
interface HoverListener {
    fun onHoverEnter(menu: MenuModel?, opened: MenuEntry?)

    fun onHoverExit(menu: MenuModel?, item: MenuItem?)
}
