package menu

// Obfuscated name of appcompat's menu model (MenuBuilder): hands on to appcompat.
typealias MenuModel = androidx.appcompat.view.menu.MenuBuilder
