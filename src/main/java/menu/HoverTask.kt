package menu

/**
 * Runs when the pointer has rested on [item] of [menu]: the popup after it closes, and an enabled
 * item with a sub-menu opens that sub-menu.
 */
class HoverTask(
    @Suppress("UNUSED_PARAMETER") kind: Int,
    @JvmField val owner: Any?,
    @JvmField val successor: PopupInfo?,
    @JvmField val item: MenuEntry?,
    @JvmField val menu: MenuModel?,
) : Runnable {
    override fun run() {
        successor?.menu?.close(false)
        val entry = item ?: return
        if (entry.isEnabled && entry.hasSubMenu()) {
            menu?.performItemAction(entry, 4)
        }
    }
}
