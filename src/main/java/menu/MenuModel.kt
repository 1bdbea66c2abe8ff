package menu

typealias MenuModel = androidx.appcompat.view.menu.MenuBuilder
