// Stands for PictureSelector's BottomNavBarStyle (obfuscated name app.bits.SizeConfig); hands on to the real
// class: the three sizes are the text sizes of the preview, editor and original-image labels.
package app.bits

import com.luck.picture.lib.style.BottomNavBarStyle

class SizeConfig(@Suppress("UNUSED_PARAMETER") kind: Int) : BottomNavBarStyle() {
    var typeface: Int
        get() = bottomPreviewNormalTextSize
        set(value) { bottomPreviewNormalTextSize = value }

    var bottomPadding: Int
        get() = bottomEditorTextSize
        set(value) { bottomEditorTextSize = value }

    var requestLimit: Int
        get() = bottomOriginalTextSize
        set(value) { bottomOriginalTextSize = value }
}
