package menu

/** Told when a menu closes or opens a sub-menu (appcompat's MenuPresenter.Callback). */
typealias MenuCallback = androidx.appcompat.view.menu.MenuPresenter.Callback
