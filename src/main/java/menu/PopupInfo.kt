package menu

/** One shown popup of a cascading menu and the menu it shows. */
class PopupInfo(@JvmField val menu: MenuModel)
