package menu

// Obfuscated name of appcompat's menu presenter callback (MenuPresenter.Callback): hands on to appcompat.
typealias MenuCallback = androidx.appcompat.view.menu.MenuPresenter.Callback
