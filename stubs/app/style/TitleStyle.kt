// Stands for PictureSelector's TitleBarStyle (obfuscated name app.style.TitleStyle); hands on to the real class.
// toolbarHeight is the bar height in px, backIcon the title text size, titleCancelIcon the cancel text size.
// iconSize and titleMaxLength have no counterpart in TitleBarStyle v3.11.1 and are only kept.
package app.style

import com.luck.picture.lib.style.TitleBarStyle

class TitleStyle : TitleBarStyle() {
    var toolbarHeight: Int
        get() = titleBarHeight
        set(value) { titleBarHeight = value }

    var backIcon: Int
        get() = titleTextSize
        set(value) { titleTextSize = value }

    var titleCancelIcon: Int
        get() = titleCancelTextSize
        set(value) { titleCancelTextSize = value }

    var iconSize: Int = 0

    var titleMaxLength: Int = 0
}
